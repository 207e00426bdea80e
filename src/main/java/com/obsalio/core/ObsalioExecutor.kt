package com.obsalio.core

import com.obsalio.NMMainModule
import com.obsalio.ObsalioError
import com.obsalio.analytics.event.ViewActionType
import com.obsalio.callbacks.NMUpdateUserProfileListener
import com.obsalio.core.network.ResponseBase
import com.obsalio.core.util.NMPermissionUtil

/**
 * Carries out the facade's and the SDK components' requests on the shared instances.
 */
internal class ObsalioExecutor {

    private val requestSender get() = NMSDKModule.requestSender

    @Volatile
    private var shouldPerformLocationOperationsWhenProviderRegistered = false

    @Volatile
    private var notificationPermissionListener: NMNotificationPermissionListener? = null

    fun updateUserProfileInternal(userProfileMap: Map<String, Any?>, listener: NMUpdateUserProfileListener?) {
        requestSender.sendRequestUserProfileUpdate(userProfileMap) { _, error ->
            listener?.onUpdateUserProfile(error)
        }
    }

    fun trackInternalView(viewIdentifier: String) {
        NMSDKModule.autoTracking.trackInternalView(viewIdentifier)
    }

    fun trackInternalAction(viewIdentifier: String, actionType: Int?) {
        NMSDKModule.autoTracking.trackInternalAction(viewIdentifier, ViewActionType.fromValue(actionType))
    }

    fun addTestDevice(query: String?, callback: (ResponseBase?, ObsalioError?) -> Unit) {
        requestSender.sendRequestTestDeviceAdd(query) { response, error -> callback(response, error) }
    }

    fun setShouldPerformLocationOperationsWhenProviderRegistered(shouldPerform: Boolean) {
        shouldPerformLocationOperationsWhenProviderRegistered = shouldPerform
    }

    /**
     * Runs the location operations that waited for a provider, once one is registered.
     */
    fun onProviderRegistered() {
        if (shouldPerformLocationOperationsWhenProviderRegistered) {
            shouldPerformLocationOperationsWhenProviderRegistered = false
            performLocationOperations()
        }
    }

    fun performLocationOperations() {
        NMSDKModule.locationManager.performOperations()
    }

    fun getNotificationPermissionListener(): NMNotificationPermissionListener? = notificationPermissionListener

    fun setNotificationPermissionListener(listener: NMNotificationPermissionListener?) {
        notificationPermissionListener = listener
    }

    fun areNotificationsEnabled(): Boolean = NMPermissionUtil.areNotificationsEnabled(NMMainModule.context)
}
