/*
 * Routes a push intent by its action to the matching push manager handler or registration
 * callback, rebuilding the push object from the intent extras where needed. Intents with no extras
 * are logged and dropped before routing, and unknown actions are only logged.
 */
package com.obsalio

import android.content.Context
import android.content.Intent

import com.obsalio.ObsalioPushBroadcast.PushActions
import com.obsalio.core.NMSDKModule
import com.obsalio.core.util.ObsalioUtils

object NMPushActionUtil {

    fun executePush(context: Context, intent: Intent) {
        val logger = NMSDKModule.logger
        logger.i("Push message will be prepared for execution!")
        val action = intent.action
        val bundle = intent.extras
        if (bundle == null) {
            logger.e("Push couldn't be executed because of the empty bundle - OnReceive!! :: $action")
            return
        }

        // Bundle.getInt returns 0 for a missing key, so an absent notification ID reaches the
        // handlers as 0.
        val notificationId: Int = bundle.getInt(NMNotificationHelper.KEY_NOTIFICATION_ID)

        when (action) {
            PushActions.ACTION_PUSH_OPEN -> {
                val push = ObsalioUtils.createPushObjectFromBundle(bundle)
                NMSDKModule.pushManager.handlePushOpen(context, bundle, push)
            }

            PushActions.ACTION_PUSH_BUTTON_CLICKED -> {
                val push = ObsalioUtils.createPushObjectFromBundle(bundle)
                var interactiveButton: ObsalioInteractiveAction? = null
                if (push != null) {
                    // A missing index also reads as 0, so the first action is chosen, while index
                    // 2 picks the third.
                    val buttonIndex = bundle.getInt(PushManager.KEY_CLICKED_BUTTON_INDEX)
                    interactiveButton = push.interactiveActions[buttonIndex]

                    // The clicked button's custom JSON and ID overwrite the push's own values
                    // before the handler sees the push.
                    push.customJson = interactiveButton.customJson
                    push.actionId = interactiveButton.id
                }
                // If the push could not be rebuilt, the handler receives null for both the push
                // and the button.
                NMSDKModule.pushManager
                        .handlePushButtonClicked(context, bundle, push, interactiveButton, notificationId)
            }

            // Registration goes only to callbacks set on Obsalio. When none are set, the action is
            // dropped without a log.
            PushActions.ACTION_PUSH_REGISTER -> Obsalio.nmPushActionCallbacks
                    ?.onPushRegister(context,
                            bundle.getString(PushManager.KEY_SENDER_ID),
                            bundle.getString(PushManager.KEY_TOKEN))

            PushActions.ACTION_CAROUSEL_PUSH_OPEN -> {
                val push = ObsalioUtils.createPushObjectFromBundle(bundle)
                // The carousel start index likewise defaults to 0 when the key is missing.
                val selectedIndex = bundle.getInt(NMCarouselManager.KEY_CAROUSEL_PUSH_START_INDEX)
                NMSDKModule.pushManager.handleCarouselPushOpen(context, bundle, push, notificationId, selectedIndex)
            }

            else -> logger.d("Unknown action has been received!")
        }
    }

}
