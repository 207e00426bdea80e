/*
 * Intercepts main-frame navigations, runs the JSON action lists carried by custom-protocol links,
 * and drives a loading host's indicator and close-button failsafe through each page load.
 * onPageStarted shows the indicator and schedules the failsafe. onPageFinished, once no redirect
 * is pending, marks the main content as loaded, clears both and notifies the callbacks. Main-frame
 * HTTP errors of 400 or more, or network errors before that point, and a lost renderer all go
 * through dismissDueToLoadFailure, which acts once. The loadingFinished and redirect flags are
 * shared between processUrlLoading and onPageFinished to tell a redirect hop from the final page.
 */
package com.obsalio.inapp

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obsalio.ActionManager
import com.obsalio.Obsalio
import com.obsalio.ObsalioWebViewCallback
import com.obsalio.WebViewLoadingHost

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

internal class ObsalioWebViewClient(
    private val context: Context,
    private val actionManager: ActionManager,
    private val obsalioWebViewCallback: ObsalioWebViewCallback?,
    private val webActionListener: WebActionListener?,
    private val isWebWidget: Boolean,
    private val loadingHost: WebViewLoadingHost?
) : WebViewClient() {

    /**
     * Together with redirect, this tells onPageFinished whether a finish belongs to the final page
     * or to a hop in a redirect chain.
     */
    private var loadingFinished = true
    private var redirect = false

    /** Set once the main page has finished loading. */
    private var mainWebContentDidLoad = false

    /** Ensures load-failure dismiss runs at most once. */
    private var didDismissForLoadFailure = false

    /**
     * Shared by both shouldOverrideUrlLoading overloads. Returning true keeps the WebView from
     * loading the URL; otherwise the callback decides, or the default WebViewClient answer when
     * there is no callback.
     */
    private fun processUrlLoading(view: WebView, url: String): Boolean {
        // A navigation that starts before the previous one finished counts as a redirect, so the
        // next onPageFinished only clears redirect instead of declaring the page loaded.
        if (!loadingFinished) {
            redirect = true
        }

        loadingFinished = false

        // Decoding lets the prefix check and JSON parsing see plain text, so an escaped "%7B"
        // becomes "{".
        val decodeUrl = try {
            URLDecoder.decode(url, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            url
        } catch (e: IllegalArgumentException) {
            // A '%' that starts no escape, as in "50%": the URL is taken as it is.
            url
        }

        // Custom protocol URLs carry a JSON array of actions to perform. A payload that is no JSON
        // array runs nothing, and an entry that is no object is skipped; the link is taken anyway.
        if (decodeUrl.startsWith(CUSTOM_PROTOCOL_PREFIX)) {
            val jsonParser = JsonParser()
            // Example: a suffix of [{"close":"true"}] gives a one-entry array, which fires the
            // listener with "close" and then passes the same object to performAction.
            val actionsJsonArray = runCatching {
                jsonParser.parse(decodeUrl.substring(CUSTOM_PROTOCOL_PREFIX.length))
                    .asJsonArray
            }.getOrNull() ?: return true
            for (i in 0 until actionsJsonArray.size()) {
                val jsonObject = actionsJsonArray[i] as? JsonObject ?: continue
                // The listener fires only when close reads as "true"; every object entry still
                // reaches performAction, whether or not it closes.
                if (jsonObject.has(ACTION_CLOSE)) {
                    if (!jsonObject[ACTION_CLOSE].isJsonNull && jsonObject[ACTION_CLOSE].asString == "true") {
                        webActionListener?.onActionTriggered(ACTION_CLOSE)
                    }
                }
                actionManager.performAction(
                    context,
                    jsonObject,
                    ActionManager.ActionSource.OTHER,
                    null,
                    null
                )
            }
            return true
        }

        // The callback and the default handler get the decoded URL, not the raw one.
        return obsalioWebViewCallback?.shouldOverrideUrlLoading(
            view,
            decodeUrl
        ) ?: super.shouldOverrideUrlLoading(view, decodeUrl)
    }

    /**
     * Once-only failure path: stop indicator, cancel failsafe, then finish the host.
     */
    private fun dismissDueToLoadFailure() {
        // Both the HTTP-error and network-error paths can reach here for one load, so the flag
        // keeps the host from being finished twice.
        if (didDismissForLoadFailure || loadingHost == null) return
        didDismissForLoadFailure = true
        loadingHost.hideLoadingIndicator()
        loadingHost.cancelCloseButtonFailsafe()
        loadingHost.finishDueToLoadFailure()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Subframe loads get default handling and so never run custom-protocol actions.
        if (!request.isForMainFrame) {
            return super.shouldOverrideUrlLoading(view, request)
        }
        val url = request.url
        return if (url != null) {
            processUrlLoading(view, url.toString())
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("shouldOverrideUrlLoading(view, request)"))
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // On N and later, the request overload does the work; its super call lands here for
        // subframes, and deferring keeps those from being processed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.shouldOverrideUrlLoading(view, url)
        } else {
            processUrlLoading(view, url)
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        // Hides the indicator as soon as the new page is first drawn, before onPageFinished.
        loadingHost?.hideLoadingIndicator()
        obsalioWebViewCallback?.onPageCommitVisible(view, url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingFinished = false
        // Pairs with the failsafe cancel in onPageFinished or in the failure path.
        loadingHost?.showLoadingIndicator()
        loadingHost?.scheduleCloseButtonFailsafe()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        // Renderer crashed or was killed; remove view from hierarchy and release WebView; do not call super.
        (view.parent as? ViewGroup)?.removeView(view)
        // Returning true after destroying the view tells the WebView that the crash was handled,
        // so the app process is not killed.
        view.destroy()
        dismissDueToLoadFailure()
        return true
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Example: a 404 for an image, or a 500 after the page loaded, leaves the widget up.
        if (loadingHost != null && !didDismissForLoadFailure && !mainWebContentDidLoad &&
            request.isForMainFrame && errorResponse.statusCode >= 400) {
            dismissDueToLoadFailure()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (loadingHost != null && !didDismissForLoadFailure && request.isForMainFrame) {
            // Cancelled navigations and failures after load only hide the indicator and leave the
            // host open.
            if (isCancelledNavigationError(error)) {
                // Aborted or cancelled navigations are not treated as load failures; do not dismiss.
                loadingHost?.hideLoadingIndicator()
                return
            }
            if (mainWebContentDidLoad) {
                // Failures after the main content loaded must not dismiss the widget.
                loadingHost?.hideLoadingIndicator()
                return
            }
            dismissDueToLoadFailure()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Once the host is finishing after a failure, late finish events must not mark the page
        // loaded or notify callbacks.
        if (didDismissForLoadFailure) {
            return
        }
        // Example: page A redirects to B. The redirect arrives while A is unfinished, so redirect
        // becomes true. A's finish only clears redirect, and B's finish then finds both flags
        // clear and marks the page loaded.
        if (!redirect) {
            loadingFinished = true
        }

        if (loadingFinished && !redirect) {
            mainWebContentDidLoad = true
            loadingHost?.hideLoadingIndicator()
            loadingHost?.cancelCloseButtonFailsafe()
            loadingHost?.dismissFailsafeCloseButton()
            obsalioWebViewCallback?.onPageLoaded(view, url)
            // Widget callbacks fire only for web-widget instances.
            val webWidgetCallbacks = Obsalio.nmWebWidgetCallbacks
            if (webWidgetCallbacks != null && isWebWidget) {
                webWidgetCallbacks.onWebWidgetShown(url)
            }
        } else {
            redirect = false
        }
    }

    companion object {
        private const val CUSTOM_PROTOCOL_PREFIX = "nmcustomprotocol://?"
        private const val ACTION_CLOSE = "close"

        @RequiresApi(Build.VERSION_CODES.M)
        private fun isCancelledNavigationError(error: WebResourceError): Boolean {
            // Treat aborted or cancelled navigations (e.g. ERR_ABORTED) as non-fatal.
            val desc = error.description?.toString()?.lowercase(Locale.US) ?: return false
            return desc.contains("err_aborted") || desc.contains("cancel")
        }
    }
}
