/*
 * Receives Obsalio push broadcasts and routes each one by its intent action. Push register and
 * receive go to the app's NMPushActionCallbacks. Dismissals go first to PushManager and then to
 * the callbacks. Carousel navigation goes to NMCarouselManager. Work runs in a fresh coroutine on
 * the main dispatcher, and the receiver does nothing while NMMainModule has no context.
 */
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obsalio.callbacks.NMPushActionCallbacks
import com.obsalio.core.NMSDKModule
import com.obsalio.core.util.ObsalioUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ObsalioPushBroadcast : BroadcastReceiver() {
    // Read on use: Robolectric and some devices build manifest receivers before the SDK has a
    // context, and the managers need one.
    private val pushManager: PushManager get() = NMSDKModule.pushManager
    private val carouselManager: NMCarouselManager get() = NMSDKModule.carouselManager
    private val logger: ObsalioLogger get() = NMSDKModule.logger

    override fun onReceive(context: Context?, intent: Intent) {
        // An intent that arrives before NMMainModule has a context is dropped, not queued for
        // later.
        if (NMMainModule.hasContext()) {
            onReceived(context, intent)
        }
    }

    private fun onReceived(context: Context?, intent: Intent?) {
        // launch(Dispatchers.Main) overrides the scope's IO dispatcher, so executePush and the app
        // callbacks run on the main thread. The scope is not stored anywhere, so this receiver
        // never cancels the job.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
            try {
                if (context != null) {
                    intent?.let { executePush(context, it) }
                }
            } catch (ex: Exception) {
                // Any exception from parsing, the managers or app callbacks is logged by its
                // message only, so onReceive never throws.
                logger.e(ex.message)
            }
        }
    }

    fun executePush(context: Context, intent: Intent) {
        val nmPushActionCallbacks: NMPushActionCallbacks? = Obsalio.nmPushActionCallbacks
        val action = intent.action
        val extras = intent.extras
        // Without extras, no action is handled, not even REGISTER.
        if (extras == null) {
            logger.e("Push cannot be executed reason :: Bundle was null!!")
            return
        }
        // getInt yields 0 when the key is absent. That value is used only by the dismiss branch.
        val notificationId = extras.getInt(NMNotificationHelper.KEY_NOTIFICATION_ID)

        if (action != null) {
            when (action) {
                PushActions.ACTION_PUSH_REGISTER -> {
                    nmPushActionCallbacks?.onPushRegister(
                        context,
                        extras.getString(PushManager.KEY_SENDER_ID),
                        extras.getString(PushManager.KEY_TOKEN)
                    )
                    return
                }
                PushActions.ACTION_PUSH_RECEIVE -> {
                    val nmPushObject: ObsalioPushObject? =
                        ObsalioUtils.createPushObjectFromBundle(extras)
                    // The callback gets both the raw extras and the parsed object, which may be
                    // null.
                    nmPushActionCallbacks?.onPushReceive(context, extras, nmPushObject)
                    return
                }
                PushActions.ACTION_PUSH_DISMISS -> {
                    val nmPushObject: ObsalioPushObject? =
                        ObsalioUtils.createPushObjectFromBundle(extras)
                    // PushManager handles the dismissal before the app callback is told about it.
                    pushManager.handlePushDismiss(nmPushObject, notificationId)
                    nmPushActionCallbacks?.onPushDismiss(context, extras, nmPushObject)
                    return
                }
                PushActions.ACTION_CAROUSEL_PUSH_ITEM -> {
                    // ITEM, NEXT and PREV all make this same call with the extras. This method
                    // treats the three actions alike.
                    carouselManager.build(extras)
                    return
                }
                PushActions.ACTION_CAROUSEL_PUSH_NEXT -> {
                    carouselManager.build(extras)
                    return
                }
                PushActions.ACTION_CAROUSEL_PUSH_PREV -> {
                    carouselManager.build(extras)
                    return
                }
                else -> {
                }
            }
        }
        // Reached for a null action and for any action without a branch, including the OPEN,
        // BUTTON and carousel OPEN constants below.
        logger.d("Unknown action has been received!")
    }

    internal object PushActions {
        const val ACTION_PUSH_REGISTER = "com.obsalio.push.intent.REGISTER"
        const val ACTION_PUSH_RECEIVE = "com.obsalio.push.intent.RECEIVE"
        const val ACTION_PUSH_OPEN = "com.obsalio.push.intent.OPEN"
        const val ACTION_PUSH_DISMISS = "com.obsalio.push.intent.DISMISS"
        const val ACTION_PUSH_BUTTON_CLICKED = "com.obsalio.push.intent.BUTTON"
        const val ACTION_CAROUSEL_PUSH_OPEN = "com.obsalio.push.intent.carousel.OPEN"
        const val ACTION_CAROUSEL_PUSH_PREV = "com.obsalio.push.intent.carousel.PREV"
        const val ACTION_CAROUSEL_PUSH_NEXT = "com.obsalio.push.intent.carousel.NEXT"
        const val ACTION_CAROUSEL_PUSH_ITEM = "com.obsalio.push.intent.carousel.ITEM"
    }
}
