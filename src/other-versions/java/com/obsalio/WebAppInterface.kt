/*
 * Bridges a web widget page to native actions: the page's script passes one JSON string to
 * executeNativeByEvent, which dispatches on its eventType to force update, close, deeplink, URL or
 * background location handling. Deeplink and URL events go to the app's registered web widget
 * callbacks when the page sets app_manage, otherwise the SDK launches them itself with an
 * ACTION_VIEW intent. Those events and the location prompt then close the widget through
 * closeWebview, which wipes WebView storage and cookies before notifying the listener. Malformed
 * input is reported through requestSender error events, and failed launches through the log event
 * reporter.
 */
package com.obsalio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import com.obsalio.NMSDKModule.getLogEventReporter
import org.json.JSONObject

/**
 * listener is nullable; when it is null, closeWebview still clears storage but nobody receives the
 * close action.
 */
internal class WebAppInterface(
    var mContext: Context,
    var requestSender: RequestSender,
    var listener: WebActionListener?,
    var logger: ObsalioLogger
) {

    /**
     * Tries the market scheme first and falls back to the provider's market URL only if no
     * activity handles it.
     */
    private fun executeForceUpdate() {
        // The provider check comes first, so a missing provider cancels the update even when the
        // market scheme alone would have worked.
        if (Obsalio.nmProviderComponent == null) {
            logger.e("Obsalio Provider component not found!! Force update will failed. Reason :: unable to find provider")
            return
        }

        val appPackageName = mContext.packageName
        if (appPackageName.isNullOrEmpty()) {
            return
        }
        try {
            val marketLink = "market://details?id=$appPackageName"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketLink))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The provider string is used as a prefix: a prefix P and package com.app give the URL
            // Pcom.app.
            val marketLink = Obsalio.nmProviderComponent.getMarketUrl()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketLink + appPackageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        }
    }

    /**
     * WebStorage and CookieManager are process-wide singletons, so this clears data for every
     * WebView in the app, not only this widget's.
     */
    private fun closeWebview() {
        /**clear the webview cache**/
        // Clear all the Application Cache, Web SQL Database and the HTML
        // 5 Web Storage
        WebStorage.getInstance().deleteAllData()

        // Clear all the cookies
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        // The listener is told last, after storage and cookies have been cleared.
        listener?.onActionTriggered("close")
    }

    /**
     * NEW_TASK is needed because mContext may not be an Activity; CLEAR_TOP brings an existing
     * matching activity forward instead of stacking a new one.
     */
    private fun openDeeplink(deeplink: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mContext.startActivity(intent)
        } catch (e: Exception) {
            // A failed launch is only reported; the caller still closes the widget afterwards.
            getLogEventReporter().report(
                "webWidget",
                "Deeplink could not be opened because there is no matching scheme or application. (executeNativeByEvent)",
                "deeplinkNoHandler"
            )
        }
    }

    /**
     * Any failure to start the intent, such as no browser being installed, is reported rather than
     * thrown back to the page.
     */
    private fun openWebUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } catch (e: Exception) {
            getLogEventReporter().report(
                "webWidget",
                "There is no browser app found to open url. (executeNativeByEvent)",
                "noBrowser"
            )
        }
    }

    /**
     * Called from page JavaScript, on a WebView background thread rather than the UI thread; every
     * failure ends in an error event instead of an exception.
     */
    @JavascriptInterface
    fun executeNativeByEvent(jsonData: String) {
        // Default message, replaced by branches that detect a more specific problem; the catch
        // below reports whichever message is current when it fires.
        var errorMessage = "Invalid json received from template. (executeNativeByEvent)"
        try {
            val jsonObject = JSONObject(jsonData)
            // A malformed app_manage value is treated as false
            val appManage = jsonObject.has(KEY_APP_MANAGE) && try {
                jsonObject.getBoolean(KEY_APP_MANAGE)
            } catch (e: Exception) {
                false
            }
            // JSON without eventType falls to the else below and is reported with the default
            // invalid-json message.
            if (jsonObject.has(KEY_EVENT_TYPE)) {
                when (jsonObject.getString(KEY_EVENT_TYPE)) {
                    EVENT_FORCE_UPDATE -> executeForceUpdate()

                    EVENT_CLOSE_WEB_VIEW -> closeWebview()

                    EVENT_OPEN_DEEPLINK -> {
                        if (jsonObject.has(KEY_DEEPLINK)) {
                            val deeplinkUrl = jsonObject.getString(KEY_DEEPLINK)
                            // The app handles the link only when callbacks are registered and
                            // app_manage is true: with app_manage "yes", getBoolean throws,
                            // appManage becomes false and the SDK opens the deeplink itself.
                            if (Obsalio.nmWebWidgetCallbacks != null && appManage) {
                                logger.i("Deeplink was handled by the app!")
                                Obsalio.nmWebWidgetCallbacks!!.onDeeplinkTriggered(deeplinkUrl)
                            } else {
                                openDeeplink(deeplinkUrl)
                            }
                            // The widget closes whether the app or the SDK handled the link, and
                            // even if the launch failed.
                            closeWebview()
                        } else {
                            // A missing key sends an error event and leaves the widget open.
                            errorMessage = "Missing $KEY_DEEPLINK key! (executeNativeByEvent)"
                            requestSender.sendErrorEvent(
                                "webWidget",
                                errorMessage
                            )
                        }
                    }

                    EVENT_OPEN_URL -> {
                        if (jsonObject.has(KEY_URL)) {
                            val url = jsonObject.getString(KEY_URL)
                            // Same rule as for deeplinks: only a true app_manage with registered
                            // callbacks hands the URL to the app.
                            if (Obsalio.nmWebWidgetCallbacks != null && appManage) {
                                logger.i("Url was handled by the app!")
                                Obsalio.nmWebWidgetCallbacks!!.onOpenUrlTriggered(url)
                            } else {
                                openWebUrl(url)
                            }
                            closeWebview()
                        } else {
                            errorMessage = "Missing $KEY_URL key! (executeNativeByEvent)"
                            requestSender.sendErrorEvent(
                                "webWidget",
                                errorMessage
                            )
                        }
                    }

                    EVENT_BG_LOCATION_PROMPT -> {
                        // The action value is compared with equals, so only the exact strings
                        // allow or dismiss match; any other value just closes the widget.
                        if (jsonObject.has(
                                KEY_ACTION
                            ) && jsonObject[KEY_ACTION] == ACTION_ALLOW
                        ) {
                            logger.d("Background permission widget allow was clicked.")
                            // Opens the SDK's permission activity in background location mode; the
                            // widget is closed right after.
                            mContext.startActivity(
                                ObsalioActivityPermission.newIntent(
                                    mContext,
                                    ObsalioActivityPermission.BACKGROUND_LOCATION_PERMISSION
                                )
                            )
                        } else if (jsonObject.has(
                                KEY_ACTION
                            ) && jsonObject[KEY_ACTION] == ACTION_DISMISS
                        ) {
                            logger.d("Background permission widget dismiss was clicked.")
                        }
                        closeWebview()
                    }

                    else -> {
                        // An unknown eventType replaces the default message and is reported,
                        // without closing the widget.
                        errorMessage =
                            "Invalid key received from template. (executeNativeByEvent)"
                        requestSender.sendErrorEvent(
                            "webWidget",
                            errorMessage
                        )
                    }
                }
            } else {
                requestSender.sendErrorEvent(
                    "webWidget",
                    errorMessage
                )
            }
        } catch (t: Exception) {
            // getString and other parsing failures land here; the error is logged and also sent as
            // an event.
            logger.e(errorMessage, t)
            requestSender.sendErrorEvent(
                "webWidget",
                errorMessage
            )
        }
    }

    /**
     * Keys and values of the JSON contract with the widget template; the page must send exactly
     * these strings.
     */
    companion object {
        const val KEY_EVENT_TYPE = "eventType"
        const val KEY_DEEPLINK = "deeplink"
        const val KEY_URL = "url"
        const val KEY_APP_MANAGE = "app_manage"
        const val KEY_ACTION = "actionType"

        const val EVENT_OPEN_URL = "open_url"
        const val EVENT_CLOSE_WEB_VIEW = "close_webview"
        const val EVENT_FORCE_UPDATE = "force_update"
        const val EVENT_OPEN_DEEPLINK = "open_deeplink"
        const val EVENT_BG_LOCATION_PROMPT = "bg_location_prompt"

        const val ACTION_ALLOW = "allow"
        const val ACTION_DISMISS = "dismiss"
    }
}
