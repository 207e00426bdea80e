package com.obsalio

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import com.obsalio.core.NMSDKModule
import com.obsalio.inapp.WebActionListener

/**
 * Shows a web view action whose "fsc" flag is set as a page that fills the screen.
 */
class ObsalioActivityWebViewFullScreen : BaseWebViewActivity() {

    override fun getLayoutResId() = R.layout.obsalio_layout_activity_web_view_full_screen

    override fun createWebViewCallback() = object : ObsalioWebViewCallback {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load every URL itself.
            return false
        }

        override fun onPageLoaded(view: WebView, url: String) {
            NMSDKModule.logger.i("Full screen page load was completed for $url")
            // Removes the stored popup only when it is the one this activity shows.
            NMSDKModule.stateManager.getPopup()?.run {
                if (this.id == popup?.id) {
                    NMSDKModule.stateManager.removePopup()
                }
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            // The cancel button is offered only when the popup may be dismissed.
            if (isDismissable()) {
                findViewById<View>(R.id.obsalio_web_view_toolbar_cancel).visibility = View.VISIBLE
            }
            obsalioWebView.setBackgroundColor(Color.WHITE)
        }
    }

    override fun createWebActionListener() = object : WebActionListener {

        override fun onActionTriggered(action: String?) {
            // Only "close" is handled. Any other action, including null, is just logged.
            if ("close" == action) {
                finish()
                return
            }

            NMSDKModule.logger.d("Unknown action was triggered by WebActionListener")
        }
    }
}
