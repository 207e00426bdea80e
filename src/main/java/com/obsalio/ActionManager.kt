/*
 * Dispatches actions described by a JSON object: an integer action type read from "at" selects
 * opening the app, following a deep link, showing a web view or widget, sending an event,
 * requesting an in-app review, or doing nothing. Shared state lives in the state manager: the
 * stored popup and the waiting push object, which most branches clear once they act. Web actions
 * go from performAction to showWebView, which may store the popup and then launches a screen or
 * hands off to a broadcast or an app callback. handleWebContent configures a given WebView and
 * loads either a URL or a filled-in HTML template.
 */
package com.obsalio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.google.gson.JsonObject
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.network.RequestSender
import com.obsalio.core.util.ObsalioUtils
import com.obsalio.inapp.ObsalioWebViewClient
import com.obsalio.inapp.WebActionListener
import com.obsalio.inapp.WebAppInterface
import com.obsalio.inapp.analytics.EventPopupShown
import com.obsalio.inapp.analytics.EventWebViewAction
import com.obsalio.inapp.models.Popup
import com.obsalio.push.action.ObsalioActionDeepLink
import com.obsalio.push.action.ObsalioActionSendEvent
import com.obsalio.push.action.ObsalioActionWebView

internal class ActionManager {

    /**
     * The source decides whether a web action is forced: CLICKED_PUSH, STORED_POPUP and DEFERRED
     * skip the allow and app-active checks, while RECEIVED_POPUP and OTHER go through them;
     * STORED_POPUP with a popup also removes the stored popup after the action.
     */
    enum class ActionSource {
        CLICKED_PUSH, RECEIVED_POPUP, STORED_POPUP, DEFERRED, OTHER
    }

    /**
     * Read from NMMainModule on every access; only handleWebContent and displayWidget use it, as
     * the other methods take a context parameter.
     */
    private val context: Context get() = NMMainModule.context
    private val stateManager: StateManager = NMSDKModule.stateManager
    private val requestSender: RequestSender = NMSDKModule.requestSender
    private val logger = NMSDKModule.logger

    private fun sendEvent(action: ObsalioActionSendEvent) {
        // The event data is tagged with the push instance id current at send time.
        requestSender.sendRequestEvent(EventWebViewAction(action.eventData, stateManager.pushInstanceId))
    }

    // region Open app

    fun openApp(context: Context) {
        // Posting to the main looper lets openApp be called from any thread, and NEW_TASK is
        // required because the context may not be an Activity.
        Handler(Looper.getMainLooper()).post {
            val homeIntent = ObsalioActivityPush.newIntent(context)
            homeIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(homeIntent)
        }
    }

    // endregion

    // region Deep link action

    private fun openDeepLink(context: Context, action: ObsalioActionDeepLink) {
        // A missing URI only logs: it neither reports nor falls back to opening the app.
        if (action.deepLink == null) {
            logger.d("Deep link failed, uri is null.")
            return
        }

        // With the resource flag off, the default intent is skipped entirely, though performAction
        // still runs the callback and clears the waiting push object.
        if (!context.resources.getBoolean(R.bool.obsalio_use_default_deeplink_action)) {
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, action.deepLink)
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        } catch (e: Exception) {
            logger.d("Deep link failed. No matching scheme/app.")
            NMSDKModule.logEventReporter.report(NMTAGS.Deeplink, "Deep link failed. No matching scheme/app.", NMLogEventReporter.SCOPE_DEEPLINK_NO_HANDLER)
            openApp(context)
        }
    }

    // endregion

    // region WebView

    private fun showWebView(
        context: Context, action: ObsalioActionWebView, popup: Popup?,
        isWebWidget: Boolean = false, forceShow: Boolean = false
    ) {

        // Without a supplied popup, one is built from the action's data, carrying the widget flag.
        val resolvedPopup = popup ?: Popup(action.data, isWebWidget)

        // With neither a URL nor a cached template there is nothing to render, so the stored popup
        // is dropped; this check runs even for forced shows.
        if (action.webViewUrl.isNullOrEmpty() && getHtmlTemplate(action.webViewTemplateId).isNullOrEmpty()) {
            logger.e("Template not available, removing from state manager")
            stateManager.removePopup()
            return
        }

        // Non-forced shows store the popup first so it stays in the state manager when
        // presentation is not allowed or the app is inactive.
        if (!forceShow) {
            stateManager.putPopup(resolvedPopup)
            if (!stateManager.allowUIPresentation) {
                logger.i("Can not show web view because it is not allowed.")
                return
            }
        }

        // Reached only once presentation may proceed, so a blocked non-forced show leaves the
        // waiting push object in place.
        stateManager.waitingPushObject = null

        // In the background a non-forced show only brings the app forward; the popup stored above
        // is kept.
        if (!forceShow && !stateManager.isAppActive()) {
            logger.i("Can not show web because app is not active")
            openApp(context)
            return
        }

        // When the host app has a web content receiver, the SDK only broadcasts to its own package
        // and launches no screen.
        if (ObsalioUtils.doesHaveWebContentReceiver(context)) {
            logger.i("Client has web content receiver, sdk will broadcast")
            val intent = Intent("com.obsalio.web.content.SHOW")
            intent.setPackage(context.packageName)
            intent.flags = FLAG_ACTIVITY_NEW_TASK
            context.sendBroadcast(intent)
            return
        }

        // The app callback gets the first chance only if the popup carries a push; the popup is
        // stored while it decides and removed again if it declines, so the SDK launches its own
        // screen.
        Obsalio.nmPushPresentationCallbacks?.let {
            if (resolvedPopup.push != null) {
                stateManager.putPopup(resolvedPopup)
                if (it.presentWebView(resolvedPopup.push)) {
                    logger.i("App did handle webview presentation in `NMPushPresentationCallbacks.presentWebView`")
                    return
                } else {
                    logger.i("App did NOT handle webview presentation, SDK will do")
                    stateManager.removePopup()
                }
            }
        }

        val screenIntent: Intent
        // A widget always uses the widget activity; otherwise the action's full-screen flag picks
        // between the full-screen and popup activities.
        if (resolvedPopup.isWebWidget) {
            screenIntent = BaseWebViewActivity.newIntent(context, NMWidgetActivity::class.java, resolvedPopup)
        } else {
            screenIntent = if (action.isWebViewFullScreen) {
                BaseWebViewActivity.newIntent(context, ObsalioActivityWebViewFullScreen::class.java, resolvedPopup)
            } else {
                BaseWebViewActivity.newIntent(context, ObsalioWebViewPopupActivity::class.java, resolvedPopup)
            }
        }

        screenIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(screenIntent)
    }

    /**
     * Produces a suffix that starts with "&", for example "&apikey=K&os=ANDROID&sdkv=V", plus
     * "&provider=P" when a provider component is set; it is appended to widget URLs after the
     * identifier block.
     */
    private fun prepareHeaderValues(): String {
        val headers = StringBuilder()
        headers.append("&apikey=").append(stateManager.apiKey)
        headers.append("&os=")
                .append("ANDROID")
        headers.append("&sdkv=")
                .append(BuildConfig.obsalioSdkVersion)

        Obsalio.nmProviderComponent?.let {
            headers.append("&provider=")
                .append(it.provider)
        }

        return headers.toString()
    }

    /**
     * Returns null for a null or empty id, a missing template map, or an id not in the map.
     */
    private fun getHtmlTemplate(templateId: String?): String? {
        if (templateId.isNullOrEmpty()) {
            return null
        }

        val htmlTemplates = stateManager.appConfig.htmlTemplates ?: return null
        return htmlTemplates[templateId]
    }

    /**
     * A null object, a missing "at" key or a JSON null all give OPEN_APP (0), so every other type
     * implies a non-null object and the later "!!" calls cannot fail on null.
     */
    fun getActionType(jsonObjectAction: JsonObject?): Int {
        var type = OPEN_APP
        if (jsonObjectAction?.has(ACTION_TYPE) == true && jsonObjectAction[ACTION_TYPE].isJsonNull.not()) {
            type = jsonObjectAction[ACTION_TYPE].asInt
        }
        return type
    }

    // endregion

    fun performAction(
        context: Context, jsonObjectAction: JsonObject?, actionSource: ActionSource = ActionSource.OTHER,
        popup: Popup? = null, callPushActionCallback: (() -> Unit)? = null
    ) {

        val actionType = getActionType(jsonObjectAction)
        logger.d("Performing action: \n$jsonObjectAction")

        // Computed before dispatch; only an explicitly passed popup from the STORED_POPUP source
        // is removed at the end.
        val shouldCheckPopup = popup != null && actionSource == ActionSource.STORED_POPUP

        when (actionType) {

            // Without an app callback, the default intent handling runs. With one, the app
            // receives the waiting push object and the parsed URI, or a null URI if reading "uri"
            // throws.
            OPEN_DEEP_LINK -> {
                val nmDeeplinkCallback = Obsalio.nmDeeplinkCallback
                if (nmDeeplinkCallback == null) {
                    openDeepLink(context, ObsalioActionDeepLink(jsonObjectAction!!))
                } else {
                    try {
                        val uri = Uri.parse(jsonObjectAction!![DEEP_LINK].asString)
                        nmDeeplinkCallback.onDeeplinkOpen(stateManager.waitingPushObject, uri)
                    } catch (e: Exception) {
                        logger.e(e.message)
                        nmDeeplinkCallback.onDeeplinkOpen(stateManager.waitingPushObject, null)
                    }
                }
                callPushActionCallback?.invoke()
                stateManager.waitingPushObject = null
            }

            // The waiting push object is not cleared here; showWebView clears it only after
            // passing its allow check.
            SHOW_WEB_VIEW, SHOW_WIDGET -> {
                val forceShow = (actionSource == ActionSource.CLICKED_PUSH) || (actionSource == ActionSource.STORED_POPUP)
                        || (actionSource == ActionSource.DEFERRED)
                showWebView(context, ObsalioActionWebView(jsonObjectAction!!),
                        popup, actionType == SHOW_WIDGET, forceShow)
                callPushActionCallback?.invoke()
            }

            SEND_EVENT -> {
                sendEvent(ObsalioActionSendEvent(jsonObjectAction!!))
                callPushActionCallback?.invoke()
                stateManager.waitingPushObject = null
            }

            SHARE -> {
                callPushActionCallback?.invoke()
                stateManager.waitingPushObject = null
            }

            RATE -> {
                NMReviewUtils.requestInAppReview()
                callPushActionCallback?.invoke()
                stateManager.waitingPushObject = null
            }

            // OPEN_APP and unknown types do not invoke callPushActionCallback.
            OPEN_APP -> {
                openApp(context)
                stateManager.waitingPushObject = null
            }

            DO_NOTHING -> {
                callPushActionCallback?.invoke()
                stateManager.waitingPushObject = null
            }

            else -> {
                openApp(context)
                stateManager.waitingPushObject = null
            }
        }

        if (shouldCheckPopup) {
            stateManager.removePopup()
        }
    }

    /**
     * True for types whose work needs no app screen (deep link, do nothing, send event, share,
     * rate); false for open app, web view, widget and unknown types.
     */
    fun shouldHandleNotificationInBackground(jsonObjectAction: JsonObject?): Boolean {
        return when (getActionType(jsonObjectAction)) {
            OPEN_APP -> false
            OPEN_DEEP_LINK -> true
            SHOW_WEB_VIEW -> false
            DO_NOTHING -> true
            SEND_EVENT -> true
            SHARE -> true
            RATE -> true
            SHOW_WIDGET -> false
            else -> false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun handleWebContent(webView: WebView, obsalioWebViewCallback: ObsalioWebViewCallback?,
                         listener: WebActionListener?, popup: Popup, loadingHost: WebViewLoadingHost? = null,
                         onInvalidWebContent: Runnable? = null) {

        // The popup now being rendered is no longer pending; a different stored popup, compared by
        // id, is kept.
        val currentPopup = stateManager.popup
        if (currentPopup != null && currentPopup.id == popup.id) {
            stateManager.removePopup()
        }

        // Popups without an id neither update the push ids nor send a shown event.
        if (!popup.id.isNullOrEmpty()) {
            stateManager.updatePushIdAndPushInstanceId(popup.id, popup.instanceId)
            requestSender.sendRequestEvent(EventPopupShown(popup.id, popup.instanceId))
        }

        val webViewAction = ObsalioActionWebView(popup.action)

        webView.webViewClient = ObsalioWebViewClient(context, this, obsalioWebViewCallback, listener,
                popup.isWebWidget, loadingHost)

        // JavaScript is needed for pages to call the "obsalio" bridge. File and content access
        // stay off.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bridge is registered under "obsalio" before any load and receives the popup URL.
        webView.addJavascriptInterface(WebAppInterface(context, requestSender, listener, logger, webViewAction.webViewUrl), "obsalio")
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.setBackgroundColor(Color.TRANSPARENT)
        var url = webViewAction.webViewUrl
        if (!url.isNullOrEmpty()) {
            logger.i("Popup url is not empty, will load directly.")
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true

            // Widget URLs get the identifier block and header values in the fragment: "#" is added
            // when the URL has none, otherwise "&" continues the existing fragment.
            if (popup.isWebWidget) {
                url += if (url.contains("#")) "&" else "#"
                url += (stateManager.identifiers.getBlockForWebWidget() + prepareHeaderValues())
            }

            webView.loadUrl(url)
            return
        }

        logger.i("Popup will load through template with id :: " + webViewAction.webViewTemplateId)
        // Each template parameter replaces its placeholder, so key "title" replaces every
        // "_nm(title)"; the corner radius then fills "_nm(CRRD)".
        var htmlTemplate = webViewAction.webViewTemplateId?.let { getHtmlTemplate(it) }
        if (!htmlTemplate.isNullOrEmpty() && webViewAction.webViewTemplateParams != null) {
            for ((key, value) in webViewAction.webViewTemplateParams) {
                htmlTemplate = htmlTemplate?.replace(String.format(HTML_KEY, key), value)
            }
        }

        if (!webViewAction.webViewCornerRadius.isNullOrEmpty() && !htmlTemplate.isNullOrEmpty()) {
            htmlTemplate = htmlTemplate?.replace(String.format(HTML_KEY,
                    "CRRD"), webViewAction.webViewCornerRadius)
        }

        if (!htmlTemplate.isNullOrEmpty()) {
            // Loaded with a null base URL as text/html in utf-8.
            webView.loadDataWithBaseURL(null, htmlTemplate, MIME_TYPE, ENCODING, null)
            logger.i("Popup template was found and triggered loadDataWithBaseURL")
        } else {
            logger.d("Web view action could not be presented because template does not exist on device yet.")
            // Lets the caller react when there is neither a URL nor a template on the device.
            onInvalidWebContent?.run()
        }
    }

    /**
     * Builds a full-screen widget action from the URL. With a WebView it renders directly with no
     * listener; without one it goes through performAction as CLICKED_PUSH, so the widget is forced
     * to show.
     */
    fun displayWidget(url: String, webView: WebView?, obsalioWebViewCallback: ObsalioWebViewCallback?) {

        val action = JsonObject()
        action.addProperty(ACTION_TYPE, SHOW_WIDGET)
        action.addProperty(WEB_VIEW_URL, url)
        action.addProperty(WEB_VIEW_IS_FULL_SCREEN, true)
        val popup = Popup(action, true)

        webView?.run {
            handleWebContent(this, obsalioWebViewCallback, null, popup)
        } ?: performAction(context, action, ActionSource.CLICKED_PUSH, popup)
    }

    companion object {
        private const val OPEN_APP = 0
        private const val OPEN_DEEP_LINK = 1
        private const val SHOW_WEB_VIEW = 2
        private const val DO_NOTHING = 3
        private const val SEND_EVENT = 4
        private const val SHARE = 5
        private const val RATE = 6
        private const val SHOW_WIDGET = 7

        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "utf-8"
        private const val HTML_KEY = "_nm(%s)"

        private const val ACTION_TYPE = "at"
        private const val DEEP_LINK = "uri"
        private const val WEB_VIEW_URL = "url"
        private const val WEB_VIEW_IS_FULL_SCREEN = "fsc"

        /**
         * True for the widget popup push type; otherwise compares "at" with SHOW_WIDGET (7), and
         * any failure reading it gives false.
         */
        fun isShowWebWidgetAction(pushObject: ObsalioPushObject): Boolean {
            return if (pushObject.pushType != ObsalioPushObject.TYPE_WEB_WIDGET_POPUP) {
                try {
                    pushObject.pushAction[ACTION_TYPE].asInt == SHOW_WIDGET
                } catch (ignore: Throwable) {
                    false
                }
            } else true
        }
    }
}
