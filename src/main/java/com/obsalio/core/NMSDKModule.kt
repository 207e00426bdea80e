/*
 * Holds the SDK's shared service objects, one per process, each built on its first read and then
 * kept for the life of the process. Every public property has a private provide function that
 * constructs its object, and reading the property is the only way to reach that function. Loading
 * this object creates none of the services; the order in which callers first read the properties
 * decides the order in which they are constructed. Only the lifecycle callbacks take an argument,
 * which is read from NMMainModule when they are built.
 */
package com.obsalio.core

import com.obsalio.ActionManager
import com.obsalio.ImageFetcher
import com.obsalio.NMActivityLifecycleCallbacks
import com.obsalio.NMMainModule
import com.obsalio.NMCarouselManager
import com.obsalio.NMInstallReferrer
import com.obsalio.NMNotificationHelper
import com.obsalio.ObsalioLogger
import com.obsalio.PushManager
import com.obsalio.SharedPreferencesStorage
import com.obsalio.analytics.AutoTracking
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.network.NetworkManager
import com.obsalio.core.network.NetworkRequestCallbackProvider
import com.obsalio.core.network.RequestSender
import com.obsalio.core.storage.RoomPersistenceAdapter
import com.obsalio.core.storage.Storage
import com.obsalio.inapp.InAppMessageManager
import com.obsalio.location.NMLocationManager
import com.obsalio.push.BehaviorManager

/**
 * Because this is an object and none of its lazy values is ever reset, a service that has been
 * read stays the same instance for every later caller.
 */
internal object NMSDKModule {

    /**
     * A plain lazy is synchronized, so concurrent first reads from several threads still get a
     * single instance. JvmStatic lets Java callers use NMSDKModule.logger without going
     * through INSTANCE. The same holds for every property below.
     */
    @JvmStatic
    val logger by lazy {
        provideLogger()
    }
    /**
     * If a provide function throws, lazy stores nothing and rethrows the error, so the next read
     * of that property runs the constructor again.
     */
    private fun provideLogger() = ObsalioLogger()

    @JvmStatic
    val logEventReporter by lazy {
        provideLogEventReporter()
    }
    private fun provideLogEventReporter() = NMLogEventReporter()

    @JvmStatic
    val storage by lazy {
        provideStorage()
    }
    /**
     * The declared return type makes callers see storage as Storage rather than
     * SharedPreferencesStorage, so only the Storage contract is reachable through it. The other
     * properties expose their concrete class types.
     */
    private fun provideStorage(): Storage = SharedPreferencesStorage()

    @JvmStatic
    val roomPersistenceAdapter by lazy {
        provideRoomPersistenceAdapter()
    }
    private fun provideRoomPersistenceAdapter() = RoomPersistenceAdapter()


    @JvmStatic
    val obsalioCallbacks by lazy {
        provideObsalioCallbacks()
    }
    private fun provideObsalioCallbacks() = ObsalioCallbacks()

    @JvmStatic
    val networkRequestCallbackProvider by lazy {
        provideNetworkRequestCallbackProvider()
    }
    private fun provideNetworkRequestCallbackProvider() = NetworkRequestCallbackProvider()

    @JvmStatic
    val inAppMessageManager by lazy {
        provideInAppMessageManager()
    }
    private fun provideInAppMessageManager() = InAppMessageManager()

    @JvmStatic
    val notificationHelper by lazy {
        provideNotificationHelper()
    }
    private fun provideNotificationHelper() = NMNotificationHelper()

    @JvmStatic
    val stateManager by lazy {
        provideStateManager()
    }
    private fun provideStateManager() = StateManager()

    @JvmStatic
    val requestSender by lazy {
        provideRequestSender()
    }
    private fun provideRequestSender() = RequestSender()

    @JvmStatic
    val actionManager by lazy {
        provideActionManager()
    }
    private fun provideActionManager() = ActionManager()

    @JvmStatic
    val imageFetcher by lazy {
        provideImageFetcher()
    }
    private fun provideImageFetcher() = ImageFetcher()

    @JvmStatic
    val networkManager by lazy {
        provideNetworkManager()
    }
    private fun provideNetworkManager() = NetworkManager()

    @JvmStatic
    val behaviourManager by lazy {
        provideBehaviourManager()
    }
    private fun provideBehaviourManager() = BehaviorManager()

    @JvmStatic
    val pushManager by lazy {
        providePushManager()
    }
    private fun providePushManager() = PushManager()

    @JvmStatic
    val autoTracking by lazy {
        provideAutoTracking()
    }
    private fun provideAutoTracking() = AutoTracking()

    @JvmStatic
    val installReferrer by lazy {
        provideInstallReferrer()
    }
    private fun provideInstallReferrer() = NMInstallReferrer()

    @JvmStatic
    val locationManager by lazy {
        provideLocationManager()
    }
    private fun provideLocationManager() = NMLocationManager()

    @JvmStatic
    val carouselManager by lazy {
        provideCarouselManager()
    }
    private fun provideCarouselManager() = NMCarouselManager()

    @JvmStatic
    val obsalioExecutor by lazy {
        provideObsalioExecutor()
    }
    private fun provideObsalioExecutor() = ObsalioExecutor()

    /**
     * Registered with the Application by NMInitializer: the SDK's view of the app's activities.
     */
    @JvmStatic
    val lifeCycleManager by lazy {
        provideLifeCycleManager()
    }
    /**
     * NMMainModule.context is read only once, on the first read of lifeCycleManager, so it must
     * already be set by then. A later change to that context does not reach this instance.
     */
    private fun provideLifeCycleManager() = NMActivityLifecycleCallbacks(NMMainModule.context)

}
