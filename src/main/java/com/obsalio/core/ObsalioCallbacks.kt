/*
 * Turns lifecycle moves and queued request results into SDK work. onOpen sends the session-init
 * request and an app open event. When that result reaches onNetworkResponse, onSessionStarted
 * stores the session and config and starts the follow-up work. onForeground and onBackground
 * bracket the time in app through foregroundStartMillis, while screen changes feed one
 * NMScreenFlowTracker and retry stored popups and in-app messages.
 */
package com.obsalio.core

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import androidx.fragment.app.FragmentActivity
import com.obsalio.ActionManager
import com.obsalio.NMApptrackerWorker
import com.obsalio.NMMainModule
import com.obsalio.NMScreenFlowTracker
import com.obsalio.Obsalio
import com.obsalio.ObsalioError
import com.obsalio.ObsalioInitSessionResult
import com.obsalio.analytics.event.EventAppOpen
import com.obsalio.analytics.event.EventTimeInApp
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.core.session.AppDeviceInfo
import com.obsalio.core.session.RequestSessionInit
import com.obsalio.core.session.ResponseAppConfig
import com.obsalio.core.session.ResponseSessionInit
import com.obsalio.core.util.NMPermissionUtil
import com.obsalio.core.util.ObsalioUtils
import com.obsalio.user.ResponseUserIdentify

/**
 * Where the SDK reacts to the app's lifecycle (NMActivityLifecycleCallbacksHandler) and to the
 * results of its queued requests (NetworkManager).
 */
internal class ObsalioCallbacks {

    /**
     * Getters rather than stored values, so each use reads NMSDKModule's current instance.
     */
    private val stateManager get() = NMSDKModule.stateManager
    private val requestSender get() = NMSDKModule.requestSender

    /**
     * Zero means no foreground start is pending: onForeground sets it and onBackground clears it.
     */
    private var foregroundStartMillis = 0L
    private val screenFlow = NMScreenFlowTracker()

    /**
     * Told every result that has no callback of its own, and every session-init and identify
     * result.
     */
    fun onNetworkResponse(request: RequestBase, response: ResponseBase?, error: ObsalioError?) {
        // A failed request, or one with no response, is only logged at debug level and changes no
        // state.
        if (error != null || response == null) {
            NMSDKModule.logger.d("Request %s failed: %s", request.path(), error)
            return
        }
        when (response) {
            is ResponseSessionInit -> onSessionStarted(response)
            is ResponseAppConfig -> response.appConfig?.let { stateManager.setAppConfig(it) }
            // The backend's id of the identified user goes in the "ids" of later requests.
            is ResponseUserIdentify -> response.userId?.let { stateManager.setUserId(it) }
        }
    }

    /**
     * A session is open: keep its id and app config, then run what waits for a session and let
     * the queued requests go.
     */
    private fun onSessionStarted(response: ResponseSessionInit) {
        val context = NMMainModule.context
        // The session id and app config are stored first, so the app's init callback and every
        // step after it run with them in place.
        stateManager.setSessionId(response.sessionId)
        response.appConfig?.let { stateManager.setAppConfig(it) }
        Obsalio.initSessionCallback?.onResult(ObsalioInitSessionResult(response.segments), null)
        NMSDKModule.networkManager.resumeQueue()
        NMApptrackerWorker.createAndStart(context, response)
        NMSDKModule.pushManager.handleWaitingPushObject(context)
        NMSDKModule.installReferrer.trackInstallReferrer()
        NMSDKModule.behaviourManager.applyBehaviorChanges()
        NMPermissionUtil.checkLocationPermissionAndSendEvent(context, stateManager, requestSender, true)
        // The ad id goes out only when the provider component exists and reports no error;
        // otherwise the failure is logged at debug level.
        Obsalio.nmProviderComponent?.getAdId(context) { adId, error ->
            if (error == null) requestSender.sendRequestSendAdId(adId)
            else NMSDKModule.logger.d("Advertising id not sent: %s", error)
        }
    }

    /**
     * The first activity of a fresh start: open a session and count an app open.
     */
    fun onOpen() {
        val context = NMMainModule.context
        // The as? cast gives null when the service is missing, and the operator name and code are
        // then null.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // networkOperator is the numeric MCC+MNC string; for example, "310260" becomes 310260,
        // while an empty or non-numeric value becomes null.
        val operator = telephony?.networkOperator
        val deviceInfo = AppDeviceInfo.newInstance(
            context,
            ObsalioUtils.getVersionName(context),
            telephony?.networkOperatorName,
            operator?.takeIf { it.isNotEmpty() }?.toIntOrNull()
        )
        // No callback is passed, so the response arrives through onNetworkResponse and leads to
        // onSessionStarted.
        requestSender.sendRequestSessionInit(deviceInfo, null)
        requestSender.sendRequestEvent(EventAppOpen())
    }

    fun onForeground() {
        foregroundStartMillis = System.currentTimeMillis()
        // The page left on the last background is opened again.
        screenFlow.onScreenChanged()
        showStoredPresentations()
    }

    /**
     * The app left the foreground: send the seconds it spent there.
     */
    fun onBackground() {
        screenFlow.onExit()
        // A background with no pending foreground start, such as a second background in a row,
        // sends nothing.
        if (foregroundStartMillis == 0L) return
        // Milliseconds become fractional seconds; for example, 90500 ms gives 90.5.
        val seconds = (System.currentTimeMillis() - foregroundStartMillis) / 1000.0
        // Cleared before sending, so the same span is never reported twice.
        foregroundStartMillis = 0L
        requestSender.sendRequestEvent(EventTimeInApp(seconds))
    }

    /**
     * A popup or in-app message stored while the app could not show it is shown now, over the
     * current activity; showing it removes it from storage.
     */
    private fun showStoredPresentations() {
        // While UI presentation is not allowed, stored items stay stored until a later foreground
        // or activity change.
        if (!stateManager.getAllowUIPresentation()) return
        val context = NMMainModule.context
        stateManager.getPopup()?.let {
            NMSDKModule.actionManager.performAction(context, it.action, ActionManager.ActionSource.STORED_POPUP, it)
        }
        val inAppMessage = stateManager.getInAppMessage()
        // An in-app message already showing blocks the stored one, which then stays for a later
        // call.
        if (inAppMessage != null && !NMSDKModule.inAppMessageManager.isShown) {
            NMSDKModule.inAppMessageManager.show(context, inAppMessage)
        }
    }

    fun onActivityChanged(activity: Activity) {
        screenFlow.onScreenChanged()
        showStoredPresentations()
    }

    fun onFragmentChanged(activity: FragmentActivity, fragmentNames: ArrayList<String>) {
        screenFlow.onScreenChanged()
    }
}
