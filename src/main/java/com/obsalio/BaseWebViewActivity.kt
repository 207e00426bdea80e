/*
 * Shows a popup inside a WebView activity that subclasses specialise through the abstract layout,
 * callback and listener factories and the open hooks. onCreate parses the popup JSON from the
 * intent extra, finishing at once if there is none, then picks the open/close animation and
 * inflates the layout with a short retry loop. Once inflation succeeds, completeContentViewSetup
 * hands the web view to the action manager, wires the dismissal controls and registers the
 * activity in the state manager's list. A failsafe close button can appear after a timer, and
 * onDestroy sends the dismiss event, clears the web view cache and unregisters the activity.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.AnimRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.obsalio.core.NMSDKModule
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.log.NMLogEventThrottle
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.inapp.WebActionListener
import com.obsalio.inapp.analytics.EventPopupDismiss
import com.obsalio.inapp.models.ObsalioAnimationStyle
import com.obsalio.inapp.models.Popup
import com.obsalio.inapp.models.PushPresentationAnimation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseWebViewActivity : AppCompatActivity(), WebViewLoadingHost {

    protected lateinit var obsalioWebView: WebView
    /**
     * Used only in onDestroy to send the popup dismiss event.
     */
    private val requestSender = NMSDKModule.requestSender

    protected abstract fun getLayoutResId(): Int
    internal abstract fun createWebViewCallback(): ObsalioWebViewCallback
    internal abstract fun createWebActionListener(): WebActionListener

    protected open fun setupWindow() {}
    protected open fun setUpThemeIfNeeded() {}
    protected open fun onCreateAdditionalSetup() {}
    protected open fun onDestroyAdditionalCleanup() {}

    private val actionManager = NMSDKModule.actionManager

    // Popup nullable — set in onCreate from Intent extra.
    internal var popup: Popup? = null
        private set

    /**
     * Stays NONE until onCreate resolves it, so a finish before that point plays no exit
     * animation.
     */
    private var resolvedAnimationStyle: ObsalioAnimationStyle = ObsalioAnimationStyle.NONE

    /**
     * Web history is unwound before the popup closes; when there is no history and the popup is
     * not dismissable, the enabled callback consumes the press and nothing happens.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (::obsalioWebView.isInitialized && obsalioWebView.canGoBack()) {
                obsalioWebView.goBack()
            } else if (isDismissable()) {
                finish()
            }
        }
    }

    /**
     * A missing or unreadable "anim" value becomes null, which leaves the choice to
     * PushPresentationAnimation.resolved together with the state manager's default.
     */
    private fun resolveAnimationStyle(popup: Popup): ObsalioAnimationStyle {
        val raw = try {
            popup.action[WEB_VIEW_ANIMATION_STYLE]?.asString
        } catch (_: Exception) {
            null
        }
        val stateDefault = PushPresentationAnimation.make(
            NMSDKModule.stateManager.getPopupAnimationStyle(),
        )
        return PushPresentationAnimation.resolved(raw, stateDefault).style
    }

    /**
     * From API 34 both open and close transitions are registered here; on older versions only the
     * enter animation is set here and finish() applies the exit one.
     */
    private fun applyActivityTransitions() {
        if (resolvedAnimationStyle == ObsalioAnimationStyle.NONE) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN,
                enterAnimRes(resolvedAnimationStyle),
                0,
            )
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                0,
                exitAnimRes(resolvedAnimationStyle),
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(enterAnimRes(resolvedAnimationStyle), 0)
        }
    }

    /**
     * A resource id of 0 means no animation for that direction.
     */
    @AnimRes
    private fun enterAnimRes(style: ObsalioAnimationStyle): Int {
        return when (style) {
            ObsalioAnimationStyle.NONE -> 0
            ObsalioAnimationStyle.SLIDE_FROM_BOTTOM -> R.anim.obsalio_slide_in_bottom
            ObsalioAnimationStyle.SLIDE_FROM_TOP -> R.anim.obsalio_slide_in_top
            ObsalioAnimationStyle.SLIDE_FROM_RIGHT -> R.anim.obsalio_slide_in_right
            ObsalioAnimationStyle.SLIDE_FROM_LEFT -> R.anim.obsalio_slide_in_left
        }
    }

    @AnimRes
    private fun exitAnimRes(style: ObsalioAnimationStyle): Int {
        return when (style) {
            ObsalioAnimationStyle.NONE -> 0
            ObsalioAnimationStyle.SLIDE_FROM_BOTTOM -> R.anim.obsalio_slide_out_bottom
            ObsalioAnimationStyle.SLIDE_FROM_TOP -> R.anim.obsalio_slide_out_top
            ObsalioAnimationStyle.SLIDE_FROM_RIGHT -> R.anim.obsalio_slide_out_right
            ObsalioAnimationStyle.SLIDE_FROM_LEFT -> R.anim.obsalio_slide_out_left
        }
    }

    /**
     * Counts retries only; the first attempt is not counted.
     */
    private var contentViewInflateAttempts = 0

    /**
     * With a limit of 2, the first call fails with the counter at 0 and schedules a retry, the
     * second fails at 1 and schedules another, and the third fails at 2, which reports the error
     * and finishes. Retries run on lifecycleScope after 300 ms, so they stop if the activity is
     * destroyed.
     */
    private fun inflateContentViewWithRetry() {
        var error: Exception? = null
        try {
            setContentView(getLayoutResId())
        } catch (e: Exception) {
            error = e
        }

        if (error != null) {
            if (contentViewInflateAttempts < MAX_CONTENT_VIEW_INFLATE_RETRIES) {
                contentViewInflateAttempts++
                NMSDKModule.logger.e(error, "Failed to inflate WebView content view, retrying")
                lifecycleScope.launch {
                    delay(CONTENT_VIEW_INFLATE_RETRY_DELAY_MS)
                    inflateContentViewWithRetry()
                }
            } else {
                NMSDKModule.logger.e(error, "Failed to inflate WebView content view after ${MAX_CONTENT_VIEW_INFLATE_RETRIES + 1} retries, finishing activity")
                NMSDKModule.logEventReporter.report(
                    NMTAGS.WebWidget,
                    "WebView content view failed to inflate: ${error.javaClass.simpleName}: ${error.message}",
                    NMLogEventReporter.SCOPE_WEB_WIDGET_INFLATE,
                    NMLogEventThrottle.whenChanged(error.javaClass.simpleName),
                )
                finish()
            }
            // Setup is skipped on any failure; only a successful inflate reaches
            // completeContentViewSetup.
            return
        }

        completeContentViewSetup()
    }

    private fun completeContentViewSetup() {
        // obsalioWebView is assigned only below this point, so it may stay uninitialized; the back
        // handler and onDestroy check isInitialized for that reason.
        val displayPopup = popup ?: return
        setupWindow()
        setupPopupParams()

        // The layout from getLayoutResId must contain this id.
        obsalioWebView = findViewById(R.id.obsalio_web_view)
        // The action manager receives a finish lambda, so web content can close the activity.
        actionManager.handleWebContent(
            obsalioWebView,
            createWebViewCallback(),
            createWebActionListener(),
            displayPopup,
            this,
            { finish() },
        )

        // Once the failsafe button has been shown, this button closes even a popup that is not
        // dismissable.
        findViewById<View?>(R.id.obsalio_web_view_toolbar_cancel)?.setOnClickListener {
            if (isDismissable() || didInstallFailsafeCloseButton) {
                finish()
            }
        }

        onCreateAdditionalSetup()

        val stateManager = NMSDKModule.stateManager
        // Paired with the removal in onDestroy.
        stateManager.getObsalioBaseWebViewActivities().add(this)
    }

    private var closeButtonFailsafeJob: Job? = null
    private var didInstallFailsafeCloseButton = false

    /**
     * When true, a dismissable popup keeps the failsafe button visible after loading ends.
     */
    protected open val closeButtonPersistsAfterLoad: Boolean = false

    /**
     * Cancelling first means repeated calls restart the 60-second timer rather than stacking
     * timers.
     */
    override fun scheduleCloseButtonFailsafe() {
        closeButtonFailsafeJob?.cancel()
        closeButtonFailsafeJob = lifecycleScope.launch {
            delay(CLOSE_BUTTON_FAILSAFE_DELAY_MS)
            presentFailsafeCloseButton()
        }
    }

    override fun cancelCloseButtonFailsafe() {
        closeButtonFailsafeJob?.cancel()
        closeButtonFailsafeJob = null
    }

    /**
     * Hides the button only if the failsafe put it there, so a button the layout shows by default
     * is left alone.
     */
    override fun dismissFailsafeCloseButton() {
        if (!didInstallFailsafeCloseButton) return
        didInstallFailsafeCloseButton = false
        if (closeButtonPersistsAfterLoad && isDismissable()) return
        findViewById<View?>(R.id.obsalio_web_view_toolbar_cancel)?.visibility = View.GONE
    }

    /**
     * Clearing FLAG_NOT_TOUCHABLE lets the window take the tap on the newly shown button.
     */
    private fun presentFailsafeCloseButton() {
        if (isFinishing || didInstallFailsafeCloseButton) return
        val cancel = findViewById<View?>(R.id.obsalio_web_view_toolbar_cancel) ?: return

        didInstallFailsafeCloseButton = true
        cancel.visibility = View.VISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * Without "tprms" nothing is configured; a "COC" value of the string "true" makes a tap on the
     * container close a dismissable popup.
     */
    protected fun setupPopupParams() {
        val currentPopup = popup ?: return
        val templateParams = currentPopup.action.getAsJsonObject("tprms") ?: return
        templateParams["COC"]?.let { coc ->
            if (coc.asString == "true") {
                findViewById<View>(R.id.obsalio_web_view_container).setOnClickListener {
                    if (isDismissable()) {
                        finish()
                    }
                }
            }
        }

        // "ptl" is read as whole seconds, so 5 finishes the activity after 5000 ms. Zero or a
        // negative value sets no timer, and a missing or non-numeric value throws and is ignored.
        try {
            val ptl = currentPopup.action[WEB_VIEW_DISMISS_TIME].asInt
            if (ptl > 0) {
                lifecycleScope.launch {
                    delay(ptl.toLong() * 1000L)
                    finish()
                }
            }
        } catch (e: Exception) {
            // Intentionally empty
        }
    }

    /**
     * Returns null for a missing intent, a missing or empty extra, or any parse failure, which
     * onCreate treats as a reason to finish.
     */
    private fun getPopupFromIntent(intent: Intent?): Popup? {
        val popupJson = intent?.getStringExtra(EXTRA_POPUP_DATA) ?: return null
        if (popupJson.isEmpty()) return null

        return try {
            val gson = GsonUtil.gson()
            val logger = NMSDKModule.logger
            try {
                gson.fromJson(popupJson, Popup::class.java)
            } catch (e: Error) {
                logger.e("GSON.fromJson() error occurred!! Reason :: Android OS.")
                null
            } catch (e: Exception) {
                logger.e(e, "GSON.fromJson() exception occurred!!. " + Popup::class.java.simpleName)
                null
            }
        } catch (e: Exception) {
            NMSDKModule.logger.e("Failed to parse popup from Intent: ${e.message}")
            null
        }
    }

    /**
     * Only an explicit true under "dismissCancel" makes the popup non-dismissable; a missing value
     * or false leaves it dismissable.
     */
    protected fun isDismissable(): Boolean {
        return popup?.action?.get(DISMISS_CANCEL)?.asBoolean != true
    }

    /**
     * The popup is parsed before setUpThemeIfNeeded and super.onCreate, so it is already set when
     * the theme hook runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        popup = getPopupFromIntent(intent)

        setUpThemeIfNeeded()
        super.onCreate(savedInstanceState)

        if (popup == null) {
            NMSDKModule.logger.e("Popup is null, finishing activity")
            finish()
            return
        }

        // A non-dismissable popup must not be finished by a touch outside the activity
        if (!isDismissable()) {
            setFinishOnTouchOutside(false)
        }

        // The not-null check above guarantees popup is set here.
        resolvedAnimationStyle = resolveAnimationStyle(popup!!)
        applyActivityTransitions()

        inflateContentViewWithRetry()
    }

    /**
     * Below API 34 the exit animation must be overridden right after super.finish(); from API 34
     * the close transition was already registered in applyActivityTransitions.
     */
    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        val style = resolvedAnimationStyle
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (style != ObsalioAnimationStyle.NONE) {
                overridePendingTransition(0, exitAnimRes(style))
            }
        }
    }

    override fun onStart() {
        // The callback is added on every start and removed in onStop, so it is active only while
        // the activity is visible.
        super.onStart()
        // Register back callback
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onStop() {
        // Stopping also cancels a pending failsafe timer, which scheduleCloseButtonFailsafe must
        // re-arm if the activity comes back.
        hideLoadingIndicator()
        cancelCloseButtonFailsafe()
        onBackPressedCallback.remove()
        super.onStop()
    }

    override fun onDestroy() {
        val currentPopup = popup
        val popupId = currentPopup?.id
        // No dismiss event is sent when the popup has a null or empty id.
        if (currentPopup != null && !popupId.isNullOrEmpty()) {
            requestSender.sendRequestEvent(EventPopupDismiss(currentPopup.id, currentPopup.instanceId))
        }

        try {
            // The web view is assigned only after a successful inflate, so it may not exist here.
            if (::obsalioWebView.isInitialized) {
                obsalioWebView.clearCache(true)
            }
        } catch (e: Exception) {
            // Silently ignore cache clearing errors
        }

        onDestroyAdditionalCleanup()
        val stateManager = NMSDKModule.stateManager
        stateManager.getObsalioBaseWebViewActivities().remove(this)

        super.onDestroy()
    }

    override fun showLoadingIndicator() {
        // Skipped while finishing so the overlay does not reappear during the close animation.
        if (isFinishing) return
        findViewById<View?>(R.id.obsalio_web_loading_overlay)?.visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        findViewById<View?>(R.id.obsalio_web_loading_overlay)?.visibility = View.GONE
    }

    override fun finishDueToLoadFailure() {
        finish()
    }

    companion object {
        protected const val WEB_VIEW_DISMISS_TIME = "ptl"
        private const val WEB_VIEW_ANIMATION_STYLE = "anim"
        private const val DISMISS_CANCEL = "dismissCancel"
        const val EXTRA_POPUP_DATA = "com.obsalio.extra.popup_data"
        /**
         * 60_000 ms means the failsafe button appears one minute after scheduling.
         */
        private const val CLOSE_BUTTON_FAILSAFE_DELAY_MS = 60_000L
        private const val MAX_CONTENT_VIEW_INFLATE_RETRIES = 2
        private const val CONTENT_VIEW_INFLATE_RETRY_DELAY_MS = 300L

        /**
         * Convenience helper for creating intents targeting any [BaseWebViewActivity] subclass,
         * with the given popup embedded in the Intent as JSON.
         */
        internal fun <T : BaseWebViewActivity> newIntent(context: Context, activityClass: Class<out T>, popup: Popup): Intent {
            // The popup is serialized with the same Gson instance that getPopupFromIntent uses to
            // read it back.
            return Intent(context, activityClass).apply {
                putExtra(EXTRA_POPUP_DATA, GsonUtil.gson().toJson(popup))
            }
        }
    }
}
