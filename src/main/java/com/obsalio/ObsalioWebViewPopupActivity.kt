/*
 * Shows a popup web page in a transparent window that ignores touches until the page first becomes
 * visible. At that point the window turns touchable, the cancel button is shown when the popup is
 * dismissable, and the page is painted white. Once loading finishes, the popup stored in the state
 * manager is removed if it matches this one. A close action from the page finishes the activity.
 */
package com.obsalio

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obsalio.core.NMSDKModule
import com.obsalio.inapp.WebActionListener

open class ObsalioWebViewPopupActivity : BaseWebViewActivity() {

    override val closeButtonPersistsAfterLoad = true

    override fun getLayoutResId() = R.layout.obsalio_layout_activity_web_view

    override fun setupWindow() {
        // Blocking touches first lets taps pass to whatever lies underneath while the page is
        // still blank; onPageCommitVisible clears this flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rootView = findViewById<View>(android.R.id.content)
        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars; the insets are returned, not consumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)

            windowInsets
        }
    }

    override fun createWebViewCallback() = object : ObsalioWebViewCallback {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        override fun onPageLoaded(view: WebView, url: String) {
            NMSDKModule.logger.i("Popup page load was completed for $url")
            NMSDKModule.stateManager.getPopup()?.run {
                // Only removes the stored popup when its id equals this activity's popup id, so a
                // different stored popup is left in place.
                if (this.id == popup?.id) {
                    NMSDKModule.stateManager.removePopup()
                }
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            // Show cancel button if the popup is dismissable
            if (isDismissable()) {
                findViewById<View>(R.id.obsalio_web_view_toolbar_cancel).visibility = View.VISIBLE
            }

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            obsalioWebView.setBackgroundColor(Color.WHITE)
        }
    }

    override fun createWebActionListener() = object : WebActionListener {

        override fun onActionTriggered(action: String?) {
            if ("close" == action) {
                // Finish this activity
                finish()
                return
            }

            NMSDKModule.logger.d(
                "Unknown action was triggered by WebActionListener")
        }
    }
}
