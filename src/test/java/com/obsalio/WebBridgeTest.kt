/*
 * Drives the SDK's widget web view from the page's side and checks what reaches the app. setUp
 * starts the app with widget callbacks that record into appCalls, opens a widget with
 * displayWidget, and keeps its controller and WebView. Messages reach the SDK either through
 * fromPage, which calls the registered JavaScript interface directly, or through the web view
 * client's shouldOverrideUrlLoading. Tests then check appCalls, the next started activity, whether
 * the widget is finishing, and the backend events that setUp cleared.
 */
package com.obsalio

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.obsalio.PresentationTestSupport.closeActivities
import com.obsalio.PresentationTestSupport.launchStarted
import com.obsalio.PresentationTestSupport.nextStartedActivity
import com.obsalio.PresentationTestSupport.startApp
import com.obsalio.PresentationTestSupport.webViewOf
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.callbacks.NMWebWidgetCallbacks
import com.obsalio.inapp.WebAppInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URLEncoder

/**
 * What a page in the SDK's web view asks of the app, through the "obsalio" JavaScript
 * bridge and through nmcustomprotocol links.
 */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    /**
     * Filled by the widget callbacks with a prefix per kind, so kind and order are compared in one
     * list.
     */
    private val appCalls = mutableListOf<String>()
    private lateinit var widget: ActivityController<NMWidgetActivity>
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        backend.clearRecords()
        startApp(configuration().nmWebWidgetCallbacks(object : NMWebWidgetCallbacks {
            override fun onDeeplinkTriggered(deeplink: String) {
                appCalls.add("deeplink:$deeplink")
            }

            override fun onOpenUrlTriggered(url: String) {
                appCalls.add("url:$url")
            }
        }))
        Obsalio.displayWidget("https://widgets.example/w")
        widget = launchStarted(NMWidgetActivity::class.java)
        webView = webViewOf(widget.get())
    }

    @After
    fun tearDown() = closeActivities()

    /** What the page's window.obsalio.executeNativeByEvent(json) reaches. */
    private fun fromPage(json: String) =
        (shadowOf(webView).getJavascriptInterface("obsalio") as WebAppInterface).executeNativeByEvent(json)

    @Test
    fun openUrlTheAppManagesGoesToItsCallbackAndClosesTheWidget() {
        // With app_manage true, the SDK starts nothing itself.
        fromPage("""{"eventType":"open_url","url":"https://shop.example/sale","app_manage":true}""")

        assertEquals(listOf("url:https://shop.example/sale"), appCalls)
        assertEquals(null, nextStartedActivity())
        assertTrue(widget.get().isFinishing)
    }

    @Test
    fun deepLinkTheAppDoesNotManageIsOpenedAndClosesTheWidget() {
        fromPage("""{"eventType":"open_deeplink","deeplink":"myapp://offers/5"}""")

        val opened = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("myapp://offers/5"), opened.data)
        assertTrue(appCalls.isEmpty())
        assertTrue(widget.get().isFinishing)
    }

    @Test
    fun forceUpdateOpensTheAppsStorePage() {
        fromPage("""{"eventType":"force_update"}""")

        assertEquals(Uri.parse("market://details?id=${app().packageName}"), nextStartedActivity()!!.data)
    }

    @Test
    fun locationPromptAllowOpensThePermissionScreen() {
        fromPage("""{"eventType":"bg_location_prompt","actionType":"allow"}""")

        assertEquals(ObsalioActivityPermission::class.java.name, nextStartedActivity()!!.component?.className)
        assertTrue(widget.get().isFinishing)
    }

    @Test
    fun badInputFromThePageSendsAnErrorEvent() {
        // An open_url without a url is rejected with an error event naming the widget and the
        // message, and the widget stays open.
        fromPage("""{"eventType":"open_url"}""")

        awaitEvents("n:log")
        val error = backend.events("n:log").single()
        assertEquals("webWidget", error.get("ea").asString)
        assertEquals("Missing url key! (executeNativeByEvent)", error.get("eb").asString)
        assertFalse(widget.get().isFinishing)
    }

    @Test
    fun customSchemeLinkRunsEachActionAndClosesTheWidget() {
        // Two actions in order: one with at 4 carrying an event, then one with close set and at 3.
        val actions = """[{"at":4,"event":{"n":"promo_click","promo":"spring"}},{"close":"true","at":3}]"""
        // The action list is URL-encoded into the query of a nmcustomprotocol link.
        val link = Uri.parse("nmcustomprotocol://?" + URLEncoder.encode(actions, "UTF-8"))

        // A true return from shouldOverrideUrlLoading means the web view does not load the link
        // itself.
        val handled = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrameRequest(link))

        assertTrue(handled)
        assertTrue(widget.get().isFinishing)
        awaitEvents("n:rpa")
        assertEquals("spring", backend.events("n:rpa").single().get("promo").asString)
    }

    @Test
    fun linksWithNoActionListOrALonePercentSignAreTakenWithoutACrash() {
        val client = shadowOf(webView).webViewClient
        fun open(link: String) = client.shouldOverrideUrlLoading(webView, mainFrameRequest(Uri.parse(link)))

        // A lone object instead of a list is still taken. Its close is not acted on, as the
        // isFinishing check below confirms.
        assertTrue(open("nmcustomprotocol://?" + URLEncoder.encode("""{"close":"true"}""", "UTF-8")))
        // An entry that is no object is skipped; the next one still runs.
        assertTrue(open("nmcustomprotocol://?" + URLEncoder.encode("""["close",{"at":4,"event":{"n":"next","k":"v"}}]""", "UTF-8")))
        // Not a link of the SDK's: the page loads it.
        assertFalse(open("https://widgets.example/w?off=50%"))

        assertFalse(widget.get().isFinishing)
        awaitEvents("n:rpa")
        assertEquals("v", backend.events("n:rpa").single().get("k").asString)
    }

    @Test
    fun closingTheWidgetLeavesTheAppsOtherCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://shop.example", "cart=3")

        fromPage("""{"eventType":"close_webview"}""")

        assertTrue(widget.get().isFinishing)
        // Closing the widget must leave other sites' cookies in the shared CookieManager.
        assertEquals("cart=3", cookies.getCookie("https://shop.example"))
    }

    /**
     * A minimal request for shouldOverrideUrlLoading: only the url varies, and the rest describe a
     * user-initiated main-frame GET.
     */
    private fun mainFrameRequest(link: Uri) = object : WebResourceRequest {
        override fun getUrl() = link
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
