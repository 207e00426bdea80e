package com.obsalio

import com.obsalio.callbacks.NMDeeplinkCallback
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import com.obsalio.callbacks.NMPushActionCallbacks
import com.obsalio.callbacks.NMPushPresentationCallbacks
import com.obsalio.callbacks.NMWebWidgetCallbacks
import com.obsalio.core.NMSDKModule
import com.obsalio.core.ObsalioConfig
import com.obsalio.core.SDKState
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.NMVersionChecker

/**
 * The SDK's entry point for the app: Obsalio.init(configuration) once, in Application.onCreate,
 * then the calls below.
 */
object Obsalio {

    /**
     * The push/location/referrer service module the app handed in (ObsalioConfiguration providers).
     * Setting it later runs the location operations that waited for it.
     */
    @JvmStatic
    var nmProviderComponent: NMProviderComponent? = null
        set(value) {
            field = value
            if (value != null) NMSDKModule.obsalioExecutor.onProviderRegistered()
        }

    @JvmStatic
    var nmPushActionCallbacks: NMPushActionCallbacks? = null

    @JvmStatic
    var nmInAppMessageActionCallbacks: NMInAppMessageActionCallbacks? = null

    @JvmStatic
    var nmWebWidgetCallbacks: NMWebWidgetCallbacks? = null

    @JvmStatic
    var nmPushPresentationCallbacks: NMPushPresentationCallbacks? = null

    @JvmStatic
    var nmDeeplinkCallback: NMDeeplinkCallback? = null

    /**
     * Starts the SDK with the app's configuration. Without an API key nothing starts and the SDK
     * stays uninitialized.
     */
    @JvmStatic
    fun init(configuration: ObsalioConfiguration) {
        val logger = NMSDKModule.logger
        logger.logLevel = configuration.logLevel
        if (configuration.apiKey.isBlank()) {
            logger.e("Obsalio init failed: the configuration has no API key.")
            return
        }
        val context = configuration.context.applicationContext
        NMMainModule.initializeDI(context)
        // Must be set before anything is serialized: GsonUtil caches its instance.
        GsonUtil.isSerializeRuleDisabled = configuration.disableSerializeRule
        NMVersionChecker.checkCompatibility()

        nmPushActionCallbacks = configuration.nmPushActionCallbacks
        nmInAppMessageActionCallbacks = configuration.nmInAppMessageActionCallbacks
        nmWebWidgetCallbacks = configuration.nmWebWidgetCallbacks
        nmPushPresentationCallbacks = configuration.nmPushPresentationCallbacks
        nmDeeplinkCallback = configuration.nmDeeplinkCallback

        val fileConfig = ObsalioConfig.load(context)
        val stateManager = NMSDKModule.stateManager
        stateManager.setApiKey(configuration.apiKey)
        configuration.baseUrl?.let { stateManager.setBaseUrl(it) }
        stateManager.setSslPinKeys(configuration.sslPinKeys ?: fileConfig?.sslPinKeys ?: emptyList())
        stateManager.setUsePushInstanceId(configuration.usePushInstanceId)
        fileConfig?.let {
            stateManager.setPopupAnimationStyle(it.popupAnimationStyle)
            stateManager.setBannerAnimationStyle(it.bannerAnimationStyle)
        }
        stateManager.setSdkState(SDKState.OPERATING)
        NMInitializer.initializeComponents(context)

        nmProviderComponent = configuration.providers?.firstOrNull()?.getProviderComponent()
        nmProviderComponent?.let { component ->
            val senderId = if (component.provider.contains("hms", true)) {
                configuration.huaweiSenderId ?: fileConfig?.huaweiSenderId
            } else {
                configuration.firebaseSenderId.ifEmpty { fileConfig?.firebaseSenderId }
            }
            senderId?.let { NMSDKModule.pushManager.registerPush(context, it) }
        }
        // Sends what an earlier run left in storage once a session is open.
        NMSDKModule.networkManager.resumeQueue()
        logger.i("Obsalio was initialized.")
    }

    /**
     * True while the SDK can't take calls: init has not run (or had no API key), or the SDK was
     * killed.
     */
    @JvmStatic
    fun shouldInitialize(): Boolean {
        val state = NMSDKModule.stateManager.getSdkState()
        return state == SDKState.UNINITIALIZED || state.isKilled
    }

    /**
     * Sends an event: one of the classes in com.obsalio.events, or ObsalioEventGeneric with the
     * app's own code and attributes.
     */
    @JvmStatic
    fun sendEvent(event: ObsalioEvent) {
        if (shouldInitialize()) {
            NMSDKModule.logger.e("Obsalio is not initialized: the event was not sent.")
            return
        }
        NMSDKModule.requestSender.sendRequestEvent(event)
    }
}
