/*
 * Delivers in-app message events from broadcasts to the callback object on Obsalio, and ignores
 * every broadcast while NMMainModule reports no context. onReceive applies that check, onReceived
 * starts a coroutine, and executePush checks the intent, parses the message JSON from the extras
 * and calls the callback method that matches the action. The callback is read when the broadcast
 * is handled, so broadcasts that arrive while it is unset are logged and dropped.
 */
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Forwards in-app message broadcasts to the callbacks set on Obsalio. Broadcasts are dropped when
 * NMMainModule has no context.
 */
class ObsalioInAppMessageBroadcast : BroadcastReceiver() {
    private val logger: ObsalioLogger = NMSDKModule.logger

    /**
     * These three are the only actions executePush dispatches; any other action is logged and
     * ignored.
     */
    object InAppPushActions {
        const val ACTION_INAPP_MESSAGE_SHOWN: String = "com.obsalio.inapp.intent.SHOWN"
        const val ACTION_INAPP_MESSAGE_OPENED: String = "com.obsalio.inapp.intent.OPENED"
        const val ACTION_INAPP_MESSAGE_DISMISSED: String = "com.obsalio.inapp.intent.DISMISSED"
    }

    private fun onReceived(context: Context?, intent: Intent) {
        // launch(Dispatchers.Main) overrides the IO dispatcher of the new scope, so the callbacks
        // run on the main thread after onReceive has returned; a null context skips the work
        // without logging.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
            context?.let { executePush(it, intent) }
        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if (NMMainModule.hasContext()) {
            onReceived(context, intent)
        }
    }

    /**
     * Order matters: the intent is checked before the callback, so a missing bundle or action is
     * logged even when no callback is set.
     */
    suspend fun executePush(context: Context, intent: Intent) {
        val obsalioInAppMessageActionCallback: NMInAppMessageActionCallbacks? =
            Obsalio.nmInAppMessageActionCallbacks

        val action = intent.action
        val messageBundle = intent.extras
        // An empty or null action also ends here, although the log message names only the bundle.
        if (messageBundle == null || TextUtils.isEmpty(action)) {
            logger.d("Bundle can not be null for InApp Message Broadcast Receiver!")
            return
        }

        if (obsalioInAppMessageActionCallback == null) {
            logger.d("InAppMessageActionCallback was not set! Skipping callback.")
            return
        }

        try {
            when (action) {
                InAppPushActions.ACTION_INAPP_MESSAGE_SHOWN -> {
                    // If the extras lack IN_APP_MESSAGE_KEY, getString returns null and Gson
                    // returns null, so the callback can receive a null message; the opened and
                    // dismissed branches behave the same way.
                    val inAppMsg = GsonUtil.gson().fromJson(
                        messageBundle.getString(IN_APP_MESSAGE_KEY),
                        ObsalioInAppMessage::class.java
                    )
                    obsalioInAppMessageActionCallback.onInAppMessageShown(context, inAppMsg)
                }

                InAppPushActions.ACTION_INAPP_MESSAGE_OPENED -> {
                    val inAppMsg = GsonUtil.gson().fromJson(
                        messageBundle.getString(IN_APP_MESSAGE_KEY),
                        ObsalioInAppMessage::class.java
                    )
                    obsalioInAppMessageActionCallback.onInAppMessageOpen(context, inAppMsg)
                }

                InAppPushActions.ACTION_INAPP_MESSAGE_DISMISSED -> {
                    val inAppMsg = GsonUtil.gson().fromJson(
                        messageBundle.getString(IN_APP_MESSAGE_KEY),
                        ObsalioInAppMessage::class.java
                    )
                    obsalioInAppMessageActionCallback.onInAppMessageDismissed(context, inAppMsg)
                }

                else -> {
                    logger.d("Unknown action for InApp Message Broadcast Receiver has been received!")
                }
            }
        } catch (error: Error) {
            logger.e(error, "GSON.fromJson() error occured!! Reason :: Android OS.")
        }
    }

    companion object {
        /**
         * Extra key that holds the message JSON string for all three actions.
         */
        const val IN_APP_MESSAGE_KEY: String = "inappmsgkey"
    }
}
