/*
 * Re-sends the device's push state to the server. It first asks the registered provider for a push
 * token and registers any non-empty one. It then sends an enable or disable request for the app
 * source. The token arrives through a callback, so the enable or disable request may go out before
 * the token does.
 */
package com.obsalio.push

import com.obsalio.NMProviderComponent
import com.obsalio.NMTAGS
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogger
import com.obsalio.PushManager
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.network.RequestSender

class BehaviorManager {

    private val stateManager: StateManager = NMSDKModule.stateManager
    private val requestSender: RequestSender = NMSDKModule.requestSender
    private val logger: ObsalioLogger = NMSDKModule.logger

    fun applyBehaviorChanges() {
        systemPushTokenAndSendToNMServer()

        // Enabled only when both the stored state for the app source and the system notification
        // setting allow it; otherwise disable is sent.
        if (stateManager.getNotificationState(PushManager.PUSH_STATE_SOURCE_APP) &&
            NMSDKModule.obsalioExecutor.areNotificationsEnabled()) {
            requestSender.sendRequestPushEnable(PushManager.PUSH_STATE_SOURCE_APP)
        } else {
            requestSender.sendRequestPushDisable(PushManager.PUSH_STATE_SOURCE_APP)
        }
    }

    private fun systemPushTokenAndSendToNMServer() {
        val provider: NMProviderComponent? = Obsalio.nmProviderComponent
        // With no provider, the token refresh is skipped, but applyBehaviorChanges still sends the
        // enable or disable request afterwards.
        if (provider === null) {
            logger.e("Obsalio Provider component not found!!")
            return
        }

        // The stored sender id is passed to the provider. An empty token counts as missing. When
        // both the token and the error are null or empty, nothing is stored, sent or reported.
        provider.getDeviceToken(stateManager.getPushSenderId()) { token: String?, error: String? ->
            val validToken = token?.takeIf { it.isNotEmpty() }

            if (validToken != null) {
                stateManager.setPushToken(validToken)
                requestSender.sendRequestPushRegister(validToken)
            } else if (!error.isNullOrEmpty()) {
                NMSDKModule.logEventReporter.report(
                    NMTAGS.Token,
                    error,
                    NMLogEventReporter.SCOPE_TOKEN_BEHAVIOR_CHANGE
                )
            }
        }
    }

}
