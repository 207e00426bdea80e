/*
 * Hosts a web widget on top of BaseWebViewActivity, supplying the hooks that class uses: the
 * layout, a transparent window background, a WebView callback and an action listener. This class
 * itself only keeps every link inside the WebView, logs completed page loads, and finishes when
 * the page sends the close action.
 */
package com.obsalio

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import com.obsalio.core.NMSDKModule
import com.obsalio.inapp.WebActionListener

/**
 * Shows a web widget (action type 7, push type 14 or displayWidget). The widget page draws itself
 * over the app on a transparent window and closes itself through the "obsalio" JavaScript bridge.
 * NMWebView lets the widget's input fields open the soft keyboard.
 */
class NMWidgetActivity : BaseWebViewActivity() {

    /**
     * The same layout resource the name gives for the web view activity.
     */
    override fun getLayoutResId() = R.layout.obsalio_layout_activity_web_view

    override fun setupWindow() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun createWebViewCallback() = object : ObsalioWebViewCallback {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load every URL itself.
            return false
        }

        override fun onPageLoaded(view: WebView, url: String) {
            // The widget shown callback is sent by ObsalioWebViewClient, so only the log is left.
            NMSDKModule.logger.i("Web widget load was completed for $url")
        }

        override fun onPageCommitVisible(view: WebView, url: String) {}
    }

    override fun createWebActionListener() = object : WebActionListener {

        override fun onActionTriggered(action: String?) {
            // Only "close" is handled. Any other action, including null, is just logged.
            if ("close" == action) {
                // finish() ends only this activity; the app under the transparent window stays as
                // it was.
                finish()
                return
            }

            // The log line leaves out the action's value.
            NMSDKModule.logger.d("Unknown action was triggered by WebActionListener")
        }
    }
}
