/*
 * Acts as a JavaScript bridge: page scripts call executeNativeByEvent with a JSON event that is
 * dispatched by eventType. Supported events are a store-page force update, deeplink and URL
 * opening, a background-location permission prompt and an explicit close. Links go to the app's
 * web-widget callbacks when the page sets app_manage and callbacks exist; otherwise they are
 * opened as intents. Most events end in closeWebview, which clears the page origin's storage and
 * cookies before notifying the listener. Malformed input and failures are reported through
 * requestSender error events instead of being thrown back into the page.
 */
package com.obsalio.inapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage

import com.obsalio.NMTAGS
import com.obsalio.Obsalio
import com.obsalio.ObsalioActivityPermission
import com.obsalio.ObsalioLogger
import com.obsalio.core.NMSDKModule
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.network.RequestSender

import org.json.JSONObject

/**
 * pageUrl selects whose storage and cookies closeWebview clears; when it is null nothing is
 * cleared, but the close is still signalled.
 */
class WebAppInterface internal constructor(
    var mContext: Context,
    var requestSender: RequestSender,
    var listener: WebActionListener?,
    var logger: ObsalioLogger,
    private val pageUrl: String? = null
) {
    /**
     * Page scripts call this with a payload such as {"eventType":"close_webview"}. Calls arrive on
     * a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun executeNativeByEvent(jsonData: String) {
        try {
            val jsonObject = JSONObject(jsonData)
            var appManage = false

            // If app_manage is present but cannot be read as a boolean, appManage stays false, so
            // the SDK opens the link itself.
            if (jsonObject.has(KEY_APP_MANAGE))
                try {
                    appManage = jsonObject.getBoolean(KEY_APP_MANAGE)
                } catch (ex: Exception) {
                    // Ignore exception, app_manage is optional
                }

            if (jsonObject.has(KEY_EVENT_TYPE)) {
                val eventType = jsonObject.getString(KEY_EVENT_TYPE)
                when (eventType) {
                    EVENT_FORCE_UPDATE -> executeForceUpdate()
                    EVENT_CLOSE_WEB_VIEW -> closeWebview()
                    // The view closes whether the app or an intent handles the link. A missing
                    // deeplink key only reports an error and leaves the view open.
                    EVENT_OPEN_DEEPLINK -> if (jsonObject.has(KEY_DEEPLINK)) {
                        val deeplinkValue = jsonObject.getString(KEY_DEEPLINK)
                        val webWidgetCallbacks = Obsalio.nmWebWidgetCallbacks
                        if (webWidgetCallbacks != null && appManage) {
                            logger.i("Deeplink was handled by the app!")
                            webWidgetCallbacks.onDeeplinkTriggered(deeplinkValue)
                        } else {
                            openDeeplink(deeplinkValue)
                        }
                        closeWebview()
                    } else {
                        val errorMessage = "Missing deeplink key! (executeNativeByEvent)"
                        requestSender.sendErrorEvent(NMTAGS.WebWidget, errorMessage)
                    }

                    // Uses the same app_manage rule as deeplinks: the app handles the URL only if
                    // widget callbacks are registered.
                    EVENT_OPEN_URL -> if (jsonObject.has(KEY_URL)) {
                        val urlValue = jsonObject.getString(KEY_URL)
                        val webWidgetCallbacks = Obsalio.nmWebWidgetCallbacks
                        if (webWidgetCallbacks != null && appManage) {
                            logger.i("Url was handled by the app!")
                            webWidgetCallbacks.onOpenUrlTriggered(urlValue)
                        } else {
                            openWebUrl(urlValue)
                        }
                        closeWebview()
                    } else {
                        val errorMessage = "Missing url key! (executeNativeByEvent)"
                        requestSender.sendErrorEvent(NMTAGS.WebWidget, errorMessage)
                    }

                    // The raw JSON value is compared with the string, so only a JSON string
                    // "allow" starts the permission screen. Dismiss, any other action or no action
                    // just closes.
                    EVENT_BG_LOCATION_PROMPT -> {
                        if (jsonObject.has(KEY_ACTION) &&
                            jsonObject[KEY_ACTION] == ACTION_ALLOW
                        ) {
                            logger.d("Background permission widget allow was clicked.")
                            mContext.startActivity(
                                ObsalioActivityPermission.newIntent(
                                    mContext,
                                    ObsalioActivityPermission.BACKGROUND_LOCATION_PERMISSION
                                )
                            )
                        } else if (jsonObject.has(KEY_ACTION) &&
                            jsonObject[KEY_ACTION] == ACTION_DISMISS
                        ) {
                            logger.d("Background permission widget dismiss was clicked.")
                        }
                        closeWebview()
                    }

                    else -> {
                        val errorMessage = "Invalid key received from template. (executeNativeByEvent)"
                        requestSender.sendErrorEvent(NMTAGS.WebWidget, errorMessage)
                    }
                }
            } else {
                val errorMessage = "Invalid json received from template. (executeNativeByEvent)"
                requestSender.sendErrorEvent(NMTAGS.WebWidget, errorMessage)
            }
        } catch (ex: Exception) {
            val errorMessage = "Invalid json received from template. (executeNativeByEvent)"
            logger.e(errorMessage, ex)
            requestSender.sendErrorEvent(NMTAGS.WebWidget, errorMessage)
        }
    }

    private fun executeForceUpdate() {
        // The provider component supplies the fallback store URL; without it, no attempt is made
        // at all.
        val obsalioProviderComponent = Obsalio.nmProviderComponent
        if (obsalioProviderComponent == null) {
            logger.e("Obsalio Provider component not found!! Force update will failed. Reason :: unable to find provider")
            return
        }
        val packageName = mContext.packageName
        if (packageName == null || packageName.isEmpty()) {
            return
        }

        var marketUri: Uri
        // Tries the market: scheme first. If no activity handles it, the provider's marketUrl with
        // the package name appended is opened. A failure there propagates to the catch in
        // executeNativeByEvent.
        try {
            marketUri = Uri.parse("market://details?id=$packageName")
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
            // NEW_TASK is required when mContext is not an Activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            marketUri = Uri.parse(obsalioProviderComponent.marketUrl + packageName)
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(marketIntent)
        }
    }

    private fun closeWebview() {
        // Only the page's own storage and cookies are cleared: the app's other web content keeps
        // its data.
        pageUrl?.let { url ->
            val uri = Uri.parse(url)
            // The origin is scheme plus authority, so the path and query are dropped and a port is
            // kept.
            WebStorage.getInstance().deleteOrigin("${uri.scheme}://${uri.authority}")

            val cookieManager = CookieManager.getInstance()
            // getCookie returns "a=1; b=2". Each name is set again with an empty value and a past
            // expiry, which deletes it. Only cookies visible to this URL are reached.
            cookieManager.getCookie(url)?.split(";")?.forEach { cookie ->
                val name = cookie.substringBefore('=').trim()
                cookieManager.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
            }
            // Flushing writes the cookie deletions to persistent storage before the view goes
            // away.
            cookieManager.flush()
        }

        listener?.onActionTriggered("close")
    }

    /**
     * CLEAR_TOP brings an existing matching activity forward instead of stacking a copy. A failure
     * is reported, not thrown, and the caller still closes the view.
     */
    private fun openDeeplink(deeplink: String) {
        try {
            val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mContext.startActivity(deepLinkIntent)
        } catch (e: Exception) {
            NMSDKModule.logEventReporter.report(
                NMTAGS.WebWidget,
                "Deeplink could not be opened because there is no matching scheme or application. (executeNativeByEvent)",
                NMLogEventReporter.SCOPE_WEB_WIDGET_DEEPLINK_NO_HANDLER
            )
        }
    }

    /**
     * A missing browser is reported, not thrown, so the caller's close still runs.
     */
    private fun openWebUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } catch (e: Exception) {
            NMSDKModule.logEventReporter.report(
                NMTAGS.WebWidget,
                "There is no browser app found to open url. (executeNativeByEvent)",
                NMLogEventReporter.SCOPE_WEB_WIDGET_NO_BROWSER
            )
        }
    }

    companion object {
        /**
         * Keys and values must match the JSON fields and strings that the page's template sends.
         */
        const val KEY_EVENT_TYPE = "eventType"
        const val KEY_DEEPLINK = "deeplink"
        const val KEY_URL = "url"
        const val KEY_APP_MANAGE = "app_manage"
        const val KEY_ACTION = "actionType"

        const val EVENT_FORCE_UPDATE = "force_update"
        const val EVENT_CLOSE_WEB_VIEW = "close_webview"
        const val EVENT_OPEN_DEEPLINK = "open_deeplink"
        const val EVENT_OPEN_URL = "open_url"
        const val EVENT_BG_LOCATION_PROMPT = "bg_location_prompt"

        const val ACTION_ALLOW = "allow"
        const val ACTION_DISMISS = "dismiss"
    }
}
