/*
 * Sits between the public facade and the SDK's shared modules, which it reads through NMSDKModule
 * on every call. Most methods send a request and, through resultOf, reduce its response to the
 * value the app's callback takes. The rest change SDK state: hold, resume, kill and the data
 * transfer pair move SDKState among OPERATING, HOLD_REQUESTED, ON_HOLD and KILLED, and a flag
 * defers location work until a provider registers.
 */
package com.obsalio.core

import com.obsalio.KEY_REMOTE_CONFIG_DATA
import com.obsalio.KEY_REMOTE_CONFIG_VERSION
import com.obsalio.NMActivityLifecycleCallbacks
import com.obsalio.NMMainModule
import com.obsalio.NMUser
import com.obsalio.Obsalio
import com.obsalio.ObsalioError
import com.obsalio.ObsalioUserIdentifyResult
import com.obsalio.RemoteConfigEntry
import com.obsalio.ResponseRemoteConfig
import com.obsalio.analytics.event.ViewActionType
import com.obsalio.callbacks.NMUpdateUserProfileListener
import com.obsalio.callbacks.NMResultCallback
import com.obsalio.core.network.ResponseBase
import com.obsalio.core.network.ResponseCallback
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.data.NMCategoryPreference
import com.obsalio.data.NMCategoryPreferenceFilter
import com.obsalio.data.NMCategoryPreferenceUpdate
import com.obsalio.data.NMCouponDetail
import com.obsalio.user.ResponseUserIdentify
import com.obsalio.user.coupon.ResponseFetchCoupons
import com.obsalio.user.optin.ResponseCategoryOptInList
import com.obsalio.user.permission.ResponsePermission
import com.obsalio.core.util.NMPermissionUtil

/**
 * Carries out the facade's and the SDK components' requests on the shared instances.
 */
internal class ObsalioExecutor {

    /**
     * A getter, so each call uses NMSDKModule's current sender.
     */
    private val requestSender get() = NMSDKModule.requestSender

    /**
     * Set when location work has to wait for a provider; onProviderRegistered reads and clears it.
     */
    @Volatile
    private var shouldPerformLocationOperationsWhenProviderRegistered = false

    /**
     * Volatile, so a listener set on one thread is seen by the thread that later reads it.
     */
    @Volatile
    private var notificationPermissionListener: NMNotificationPermissionListener? = null

    fun updateUserProfileInternal(userProfileMap: Map<String, Any?>, listener: NMUpdateUserProfileListener?) {
        // The response itself is dropped; the listener gets only the error, which is null on
        // success.
        requestSender.sendRequestUserProfileUpdate(userProfileMap) { _, error ->
            listener?.onUpdateUserProfile(error)
        }
    }

    fun trackInternalView(viewIdentifier: String) {
        NMSDKModule.autoTracking.trackInternalView(viewIdentifier)
    }

    fun trackInternalAction(viewIdentifier: String, actionType: Int?) {
        // A null or unknown action type is left to ViewActionType.fromValue to map.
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
            // Cleared before the work runs, so a later registration does not repeat it.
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

    /**
     * NMUser's user id is no field of the identify request: it goes out in the "ids" of this and
     * every later request. Without a callback the request is queued and kept until it is sent.
     */
    fun identify(nmUser: NMUser, callback: NMResultCallback<ObsalioUserIdentifyResult>?) {
        // When nmUser carries a userId, its orNull() value replaces the stored id before the
        // request is built; otherwise the stored id is kept.
        nmUser.userId?.let { NMSDKModule.stateManager.setUserId(it.orNull()) }
        // With a callback, the response is reduced to its segments for the app; a null callback
        // passes null on.
        requestSender.sendRequestUserIdentify(nmUser, callback?.let {
            resultOf<ResponseUserIdentify, ObsalioUserIdentifyResult>(it) { response ->
                ObsalioUserIdentifyResult(response.segments)
            }
        })
    }

    /**
     * Each permission getter maps the response's isAllowed to the Boolean result. Through
     * resultOf, a null response or one of another type gives the app null together with the error,
     * which may itself be null.
     */
    fun getEmailPermission(callback: NMResultCallback<Boolean>) =
        requestSender.sendRequestEmailPermissionGet(resultOf<ResponsePermission, Boolean>(callback) { it.isAllowed })

    fun getSmsPermission(callback: NMResultCallback<Boolean>) =
        requestSender.sendRequestSmsPermissionGet(resultOf<ResponsePermission, Boolean>(callback) { it.isAllowed })

    fun getWhatsAppPermission(callback: NMResultCallback<Boolean>) =
        requestSender.sendRequestWhatsAppPermissionGet(resultOf<ResponsePermission, Boolean>(callback) { it.isAllowed })

    /**
     * A missing list in the response becomes an empty list rather than null; coupons below are
     * handled the same way.
     */
    fun getCategoryPreferences(filter: NMCategoryPreferenceFilter, callback: NMResultCallback<List<NMCategoryPreference>>) =
        requestSender.sendRequestCategoryOptInGet(filter,
            resultOf<ResponseCategoryOptInList, List<NMCategoryPreference>>(callback) { it.categoryPreferenceList ?: emptyList() })

    /**
     * The result type is Unit, so the app learns only whether an error came back.
     */
    fun setCategoryPreference(update: NMCategoryPreferenceUpdate, callback: NMResultCallback<Unit>?) =
        requestSender.sendRequestCategoryOptInSet(update, callback?.let { resultOf<ResponseBase, Unit>(it) { } })

    fun fetchCoupons(page: Int, max: Int, callback: NMResultCallback<List<NMCouponDetail>>) =
        requestSender.sendRequestFetchCoupons(page, max,
            resultOf<ResponseFetchCoupons, List<NMCouponDetail>>(callback) { it.coupons ?: emptyList() })

    /**
     * Sends the version of the remote config kept from the last fetch ("krcv", empty before any)
     * and keeps what comes back: its version, named by the A/B test and option the values come
     * from, and the values as JSON ("krcd").
     */
    fun fetchRemoteConfig(callback: NMResultCallback<HashMap<String, RemoteConfigEntry>>) {
        val storage = NMSDKModule.storage
        val version = storage.get<String>(KEY_REMOTE_CONFIG_VERSION) ?: ""
        // The callback stores both keys and then returns the values, and runs only when the
        // response has the expected type. In the stored version, null ids are skipped: "7" and "2"
        // give "7-2", one id alone gives just that id, and neither gives an empty string.
        requestSender.sendRequestRemoteConfig(version,
            resultOf<ResponseRemoteConfig, HashMap<String, RemoteConfigEntry>>(callback) { response ->
                storage.put(KEY_REMOTE_CONFIG_VERSION, listOfNotNull(response.abTestId, response.abTestOptionId).joinToString("-"))
                // The values are stored as one JSON string written with the SDK's shared Gson.
                storage.put(KEY_REMOTE_CONFIG_DATA, GsonUtil.gson().toJson(response.data))
                response.data
            })
    }

    /**
     * Gives the app's callback the value the response holds, or the error.
     */
    private inline fun <reified R : ResponseBase, T> resultOf(callback: NMResultCallback<T>,
                                                            crossinline value: (R) -> T) =
        ResponseCallback { response, error -> callback.onResult((response as? R)?.let { value(it) }, error) }

    /**
     * The queue goes on sending until it is empty, then stops (ON_HOLD); requests sent at once
     * fail with sdkOnHold meanwhile (NetworkManager).
     */
    fun hold() {
        val stateManager = NMSDKModule.stateManager
        // Set before waiting for the drain, so the hold applies at once.
        stateManager.setSdkState(SDKState.HOLD_REQUESTED)
        NMSDKModule.networkManager.notifyWhenDrained {
            // Checked again once the queue drains: if resume or kill changed the state in the
            // meantime, that state stays and ON_HOLD is not set.
            if (stateManager.getSdkState() == SDKState.HOLD_REQUESTED) stateManager.setSdkState(SDKState.ON_HOLD)
        }
    }

    fun resume() {
        NMSDKModule.stateManager.setSdkState(SDKState.OPERATING)
        // Restarts the queue that the hold let stop.
        NMSDKModule.networkManager.resumeQueue()
    }

    /**
     * The SDK stops for this process: the facade refuses calls, pushes and the app's lifecycle are
     * ignored, the provider stops, the log event throttle is cleared. Init starts it again.
     */
    fun kill() {
        // The state is set before the lifecycle handler, the provider and the log event throttle
        // are stopped.
        NMSDKModule.stateManager.setSdkState(SDKState.KILLED)
        // The ?. calls skip components that were never created.
        NMActivityLifecycleCallbacks.instance?.onObsalioKilled()
        Obsalio.nmProviderComponent?.kill()
        NMSDKModule.logEventReporter.clearAll()
    }

    /**
     * Nothing leaves the device until startDataTransfer: queued requests wait, requests sent at
     * once fail, log events are dropped.
     */
    fun stopDataTransfer() {
        NMSDKModule.stateManager.setDataTransferStopped(true)
        // Sets both the flag and ON_HOLD at once, without waiting for the queue to drain as hold
        // does.
        NMSDKModule.stateManager.setSdkState(SDKState.ON_HOLD)
    }

    fun startDataTransfer() {
        NMSDKModule.stateManager.setDataTransferStopped(false)
        // resume sets OPERATING and restarts the queue once the flag is cleared.
        resume()
    }
}
