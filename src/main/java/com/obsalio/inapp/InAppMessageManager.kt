/*
 * Shows one in-app message at a time over the current activity's content view, sliding it in and
 * out by a resolved animation style. show() builds an InAppMessageView and gives it UIHandler as
 * its listener. The onShown, onDismiss and onOpen callbacks record the view, post ADD_VIEW or
 * REMOVE_VIEW to the main looper, send analytics events and broadcast the change to the app's own
 * package. Views are attached and detached only in handleMessage on the main thread. A
 * single-thread scheduler only posts REMOVE_VIEW when a message's time to live runs out. The
 * callbacks, the handler and the timer share inAppMessageView and activeAnimation.
 */
package com.obsalio.inapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.core.view.OneShotPreDrawListener
import com.google.gson.Gson
import com.obsalio.ActionManager
import com.obsalio.EventPushOpen
import com.obsalio.ImageFetcher
import com.obsalio.ObsalioInAppMessageBroadcast
import com.obsalio.ObsalioInAppMessageBroadcast.InAppPushActions
import com.obsalio.ObsalioLogger
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.inapp.analytics.EventPopupDismiss
import com.obsalio.inapp.analytics.EventPopupShown
import com.obsalio.inapp.models.InAppMessage
import com.obsalio.inapp.models.ObsalioAnimationStyle
import com.obsalio.inapp.models.PushPresentationAnimation
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InAppMessageManager() {

    companion object {
        /**
         * These are the `what` codes that handleMessage switches on; any other code is ignored.
         */
        private const val ADD_VIEW = 0
        private const val REMOVE_VIEW = 1

        /**
         * Position the view off-screen based on the animation style
         */
        fun applyOffscreenTranslation(
            view: View, parentWidth: Int, parentHeight: Int, style: ObsalioAnimationStyle,
        ) {
            // Each slide places the view so its leading edge sits just past the parent's matching
            // edge. For example, with SLIDE_FROM_BOTTOM, a parent height of 2000 and view.top of
            // 1700, translationY is 300, which puts the top at 2000. With SLIDE_FROM_TOP and
            // view.bottom at 400, translationY is -400, which puts the bottom at 0. Other styles
            // leave the translation as it is.
            when (style) {
                ObsalioAnimationStyle.SLIDE_FROM_BOTTOM -> view.translationY =
                    (parentHeight - view.top).toFloat()

                ObsalioAnimationStyle.SLIDE_FROM_TOP -> view.translationY =
                    (-view.bottom).toFloat()

                ObsalioAnimationStyle.SLIDE_FROM_RIGHT -> view.translationX =
                    (parentWidth - view.left).toFloat()

                ObsalioAnimationStyle.SLIDE_FROM_LEFT -> view.translationX =
                    (-view.right).toFloat()

                else -> {}
            }
        }

        /**
         * Set off-screen target on a ViewPropertyAnimator (for dismiss animation)
         */
        fun applyOffscreenTargetOnAnimator(
            animator: ViewPropertyAnimator,
            view: View,
            parentWidth: Int,
            parentHeight: Int,
            style: ObsalioAnimationStyle,
        ) {
            // These are the same offsets as applyOffscreenTranslation, so a dismiss ends where the
            // present began. Styles that don't slide set no target, so the animator just runs its
            // duration and then its end action.
            when (style) {
                ObsalioAnimationStyle.SLIDE_FROM_BOTTOM -> animator.translationY(
                    (parentHeight - view.top).toFloat()
                )

                ObsalioAnimationStyle.SLIDE_FROM_TOP -> animator.translationY(
                    (-view.bottom).toFloat()
                )

                ObsalioAnimationStyle.SLIDE_FROM_RIGHT -> animator.translationX(
                    (parentWidth - view.left).toFloat()
                )

                ObsalioAnimationStyle.SLIDE_FROM_LEFT -> animator.translationX(
                    (-view.right).toFloat()
                )

                else -> {}
            }
        }
    }

    private val gson: Gson = GsonUtil.gson()
    private val stateManager: StateManager = NMSDKModule.stateManager
    private val actionManager: ActionManager = NMSDKModule.actionManager
    private val requestSender: RequestSender = NMSDKModule.requestSender
    private val imageFetcher: ImageFetcher = NMSDKModule.imageFetcher
    private val logger: ObsalioLogger = NMSDKModule.logger
    private val uiHandler = UIHandler()

    /**
     * It runs only the time-to-live removal tasks, one at a time.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * This is the pending removal for the latest shown message, and onShown cancels it before
     * scheduling a new one.
     */
    private var removalTimer: ScheduledFuture<InAppMessageView?>? = null

    fun show(context: Context, inAppMessage: InAppMessage) {
        // Without a current activity nothing is built. The view is later attached to whichever
        // activity is current when ADD_VIEW is handled.
        val currentActivity = stateManager.currentActivity ?: return

        stateManager.removeInAppMessage()

        InAppMessageView(context, inAppMessage, imageFetcher, uiHandler, currentActivity).inflate()
    }

    val isShown: Boolean
        get() {
            // It reads the held view, so it is false once removal has cleared the field, even
            // while a dismiss animation is still running.
            return uiHandler.inAppMessageView?.isShown ?: false
        }

    /**
     * Bound to the main looper, so handleMessage, and with it every attach and detach, runs on the
     * UI thread. The Callable side lets the scheduler post removal.
     */
    inner class UIHandler : Handler(Looper.getMainLooper()), InAppMessageView.OnVisibilityChangedListener,
        Callable<InAppMessageView?> {
        /**
         * Callbacks set this before posting a message, because addView and removeView read it
         * rather than taking the view as an argument.
         */
        internal var inAppMessageView: InAppMessageView? = null

        /**
         * It is resolved in onShown and cleared in animateOutThenRemove, so it belongs to the
         * attached message.
         */
        private var activeAnimation: PushPresentationAnimation? = null

        private fun addView() {
            try {
                // A null activity or view throws here, and the catch below logs it, so nothing is
                // attached.
                val activity = stateManager.currentActivity!!
                val androidContent = activity.findViewById<View>(android.R.id.content)

                if (androidContent is ViewGroup) {
                    detachStaleBanners(androidContent)

                    val view = inAppMessageView!!
                    // The tag keeps the activity this view went into, so removeView detaches it
                    // from that same content view even if another activity has become current.
                    view.tag = stateManager.currentActivity
                    androidContent.addView(view, view.generateLayoutParams())
                    animateIn(androidContent)
                }
            } catch (e: Exception) {
                logger.e(e, "Add InAppMessageView failed.")
            }
        }

        /**
         * Snap any in-flight banner/dialog (cancel animation + remove instantly) so only one
         * is ever attached.
         */
        private fun detachStaleBanners(parent: ViewGroup) {
            // It walks from the last child down, because removing a child shifts the indexes of
            // the children after it.
            var i = parent.childCount - 1
            while (i >= 0) {
                val child = parent.getChildAt(i)
                if (child is InAppMessageView) {
                    child.animate().cancel()
                    parent.removeView(child)
                }
                i--
            }
        }

        private fun removeView() {
            try {
                val current = inAppMessageView!!
                // It relies on the tag set in addView; a view that was never attached fails the
                // cast and is only logged.
                val activity = current.tag as Activity
                val androidContent = activity.findViewById<View>(android.R.id.content)

                if (androidContent is ViewGroup) {
                    animateOutThenRemove(androidContent)
                }
            } catch (e: Exception) {
                logger.e(e, "Remove InAppMessageView failed.")
            }
        }

        private fun animateIn(parent: ViewGroup) {
            val animation = activeAnimation ?: return
            if (!animation.isEnabled) return

            val view = inAppMessageView!!
            OneShotPreDrawListener.add(view) {
                // If dismissed/replaced before the pre-draw fires, don't animate a stale view.
                if (view !== inAppMessageView) return@add
                // This runs at pre-draw, after layout, so top, bottom, left, right and the parent
                // size used for the offsets are final.
                applyOffscreenTranslation(view, parent.width, parent.height, animation.style)
                // It animates back to zero translation, which is the view's laid-out position.
                view.animate()
                    .translationX(0f)
                    .translationY(0f)
                    .setDuration(animation.presentDurationMs)
                    .setInterpolator(animation.presentInterpolator)
                    .start()
            }
        }

        private fun animateOutThenRemove(parent: ViewGroup) {
            val animation = activeAnimation
            if (animation == null || !animation.isEnabled) {
                // With no enabled animation, the view and state are cleared at once.
                parent.removeView(inAppMessageView)
                this.inAppMessageView = null
                this.activeAnimation = null
                return
            }

            val view = inAppMessageView!!
            // State is cleared now; the view itself is removed when the dismiss animation ends.
            this.inAppMessageView = null
            this.activeAnimation = null
            val animator = view.animate()
                .setDuration(animation.dismissDurationMs)
                .setInterpolator(animation.dismissInterpolator)
                .withEndAction { parent.removeView(view) }
            applyOffscreenTargetOnAnimator(
                animator, view, parent.width, parent.height, animation.style
            )
            animator.start()
        }

        private fun sendActionBroadcast(
            context: Context,
            action: String,
            message: InAppMessage,
        ) {
            val intent = Intent(action)
            // The message goes to receivers as JSON. setPackage limits delivery to this app's
            // package.
            intent.putExtra(ObsalioInAppMessageBroadcast.IN_APP_MESSAGE_KEY, gson.toJson(message))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                ADD_VIEW -> {
                    addView()
                }

                REMOVE_VIEW -> {
                    removeView()
                }
            }
        }

        override fun onShown(view: InAppMessageView?, message: InAppMessage?) {
            view!!
            message!!
            // This combines the message's own style with the one built from
            // stateManager.bannerAnimationStyle.
            activeAnimation = PushPresentationAnimation.resolved(
                message.animationStyle,
                PushPresentationAnimation.make(stateManager.bannerAnimationStyle)
            )
            this.inAppMessageView = view
            // Attaching is posted rather than called, so it runs on the main thread even when this
            // callback doesn't.
            sendEmptyMessage(ADD_VIEW)

            // A null time to live counts as 0, and then no timer is set. For example, a value of
            // 10 posts REMOVE_VIEW 10 seconds later.
            val ttl: Long = message.timeToLive ?: 0L
            // The scheduler thread only runs call(), which posts REMOVE_VIEW. The view itself is
            // still touched only on the main thread. An earlier message's timer is cancelled, so it
            // can't remove this one; without a time to live the message stays until it is closed.
            removalTimer?.cancel(false)
            if (ttl > 0) removalTimer = scheduler.schedule(this, ttl, TimeUnit.SECONDS)

            // Push ids and the shown event are recorded only for messages with a non-empty id; the
            // broadcast below is sent either way.
            if (!TextUtils.isEmpty(message.id)) {
                stateManager.updatePushIdAndPushInstanceId(message.id, message.instanceId)
                requestSender.sendRequestEvent(EventPopupShown(message.id, message.instanceId))
            }

            sendActionBroadcast(view.context, InAppPushActions.ACTION_INAPP_MESSAGE_SHOWN, message)
        }

        override fun onDismiss(view: InAppMessageView?, message: InAppMessage?) {
            view!!
            message!!
            // Setting the field to the dismissed view makes removeView act on it even if the field
            // was already cleared or changed.
            this.inAppMessageView = view
            sendEmptyMessage(REMOVE_VIEW)

            if (!TextUtils.isEmpty(message.id)) {
                requestSender.sendRequestEvent(
                    EventPopupDismiss(message.id, message.instanceId)
                )
            }

            sendActionBroadcast(view.context, InAppPushActions.ACTION_INAPP_MESSAGE_DISMISSED, message)
        }

        override fun onOpen(view: InAppMessageView?, message: InAppMessage?) {
            view!!
            message!!
            this.inAppMessageView = view
            sendEmptyMessage(REMOVE_VIEW)

            // The message's action runs on the view's context with source OTHER, while REMOVE_VIEW
            // is already queued.
            actionManager.performAction(
                view.context, message.action, ActionManager.ActionSource.OTHER, null, null
            )

            if (!TextUtils.isEmpty(message.id)) {
                requestSender.sendRequestEvent(
                    EventPushOpen(message.id)
                )
            }

            sendActionBroadcast(view.context, InAppPushActions.ACTION_INAPP_MESSAGE_OPENED, message)
        }

        override fun call(): InAppMessageView? {
            // The removal acts on the view held when the message is handled; a newer message's
            // onShown cancels the timer of the one before it.
            sendEmptyMessage(REMOVE_VIEW)
            // The returned view only fills the ScheduledFuture; removalTimer is used here just to
            // cancel.
            return inAppMessageView
        }
    }
}
