/*
 * Checks the web-based presentations. Pushes or displayWidget calls start a popup, full-screen or
 * widget activity, and its WebView is inspected through Robolectric shadows for the loaded url or
 * data. Shown and closed events are read from the backend, whose records setUp clears, and
 * tearDown closes the activities. Popup state lives in the shared state manager, so setUp clears
 * the force-popup flag, and a test that leaves a popup stored removes it itself.
 */
package com.obsalio

import android.view.View
import android.webkit.WebView
import com.obsalio.PresentationTestSupport.launchStarted
import com.obsalio.PresentationTestSupport.nextStartedActivity
import com.obsalio.PresentationTestSupport.push
import com.obsalio.PresentationTestSupport.startApp
import com.obsalio.PresentationTestSupport.webViewOf
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.idle
import com.obsalio.callbacks.NMWebWidgetCallbacks
import com.obsalio.core.NMSDKModule
import com.obsalio.stubs.provider.StubProviderComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Web view popup, full-screen page and web widget, from a push or the app's call, with
 * n:psw when shown and n:pdm when closed.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewPopupTest {

    @Before
    fun setUp() {
        backend.clearRecords()
        // A force-update popup of an earlier test holds back later popups for the process.
        NMSDKModule.stateManager.setForcePopupActive(false)
    }

    @After
    fun tearDown() = PresentationTestSupport.closeActivities()

    @Test
    fun popupPushShowsThePageAndReportsShownAndClosed() {
        startApp()
        push("""{"pt":3,"pid":"pop-1","piid":"inst-1","act":{"at":2,"url":"https://pages.example/offer"}}""")

        val controller = launchStarted(ObsalioWebViewPopupActivity::class.java)
        val webView = webViewOf(controller.get())
        // Equality shows the popup loaded the action url exactly as given.
        assertEquals("https://pages.example/offer", shadowOf(webView).lastLoadedUrl)
        awaitEvents("n:psw")
        val shown = backend.events("n:psw").single()
        assertEquals("pop-1", shown.get("fs").asString)
        // Both the push id and its instance id go into the shown event, as fs and piid.
        assertEquals("inst-1", shown.get("piid").asString)
        // The page became visible: the close button is offered; tapping it closes the popup.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://pages.example/offer")
        val close = controller.get().findViewById<View>(R.id.obsalio_web_view_toolbar_cancel)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(controller.get().isFinishing)

        // The closed event is checked only after the activity has gone through stop and destroy.
        controller.pause().stop().destroy()
        awaitEvents("n:pdm")
        assertEquals("pop-1", backend.events("n:pdm").single().get("fs").asString)
    }

    @Test
    fun templatePopupFillsTheAppConfigTemplateInAFullScreenPage() {
        startApp()
        // The tid names a template from the app config, and tprms supplies the values put into it:
        // the expected HTML has title in h1 and text in p.
        push("""{"pt":3,"pid":"pop-2","act":{"at":2,"tid":"tpl-welcome","fsc":true,
            "tprms":{"title":"Welcome","text":"Ten percent off"}}}""")

        val controller = launchStarted(ObsalioActivityWebViewFullScreen::class.java)

        val loaded = shadowOf(webViewOf(controller.get())).lastLoadDataWithBaseURL
        assertEquals("<html><body><h1>Welcome</h1><p>Ten percent off</p></body></html>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
        awaitEvents("n:psw")
    }

    @Test
    fun popupWithNeitherUrlNorKnownTemplateIsDropped() {
        startApp()
        // An unknown tid with no url leaves nothing to load, so neither an activity nor a stored
        // popup remains.
        push("""{"pt":3,"pid":"pop-3","act":{"at":2,"tid":"tpl-unknown"}}""")

        assertNull(nextStartedActivity())
        assertNull(NMSDKModule.stateManager.getPopup())
    }

    @Test
    fun widgetPushOpensTheWidgetScreenWithTheSdkParametersAndTellsTheApp() {
        val shownUrls = mutableListOf<String?>()
        startApp(configuration().nmWebWidgetCallbacks(object : NMWebWidgetCallbacks {
            override fun onWebWidgetShown(url: String?) {
                shownUrls.add(url)
            }
        }))
        push("""{"pt":14,"pid":"wid-1","act":{"at":7,"url":"https://widgets.example/spin"}}""")

        val controller = launchStarted(NMWidgetActivity::class.java)
        val webView = webViewOf(controller.get())
        val url = shadowOf(webView).lastLoadedUrl
        // The SDK's parameters follow a hash; the message argument prints the url if the check
        // fails.
        assertTrue(url, url.startsWith("https://widgets.example/spin#"))
        // apikey comes from the test configuration and provider from the stub provider.
        assertTrue(url, url.endsWith("&apikey=test-api-key&os=ANDROID&sdkv=4.24.0&provider=STUB"))
        awaitEvents("n:psw")
        assertEquals("wid-1", backend.events("n:psw").single().get("fs").asString)

        // onWebWidgetShown reaches the app when the page finishes, so onPageFinished is called
        // with the loaded url.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(listOf<String?>(url), shownUrls)
    }

    @Test
    fun displayWidgetLoadsTheWidgetIntoTheAppsOwnWebView() {
        startApp()
        val appWebView = WebView(app())

        // Given the app's own WebView, the widget loads into it and registers the bridge there
        // instead of starting an activity.
        Obsalio.displayWidget("https://widgets.example/quiz", appWebView)

        assertNull(nextStartedActivity())
        assertTrue(shadowOf(appWebView).lastLoadedUrl.startsWith("https://widgets.example/quiz#"))
        assertNotNull(shadowOf(appWebView).getJavascriptInterface("obsalio"))
    }

    @Test
    fun appPresentationCallbackTakesOverThePopup() {
        val presented = mutableListOf<ObsalioBasePush>()
        // Returning true from the presentation callback hands the popup to the app.
        startApp(configuration().nmPushPresentationCallbacks { presented.add(it); true })

        push("""{"pt":3,"pid":"pop-4","act":{"at":2,"url":"https://pages.example/app"}}""")

        assertNull(nextStartedActivity())
        assertEquals("pop-4", presented.single().pushId)
        // It stays stored for the app to present.
        assertEquals("pop-4", NMSDKModule.stateManager.getPopup()?.id)
        // Removed here so the stored popup does not reach the next test.
        NMSDKModule.stateManager.removePopup()
    }

    @Test
    fun forceUpdatePopupCannotBeClosedAndHoldsBackLaterPopups() {
        startApp()
        push("""{"pt":13,"pid":"force-1","act":{"at":2,"url":"https://pages.example/update"}}""")
        val controller = launchStarted(ObsalioWebViewPopupActivity::class.java)

        // Back is dispatched and ignored: the force-update popup stays open.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(controller.get().isFinishing)

        // While the force-update popup is open, a later popup push starts no activity.
        push("""{"pt":3,"pid":"pop-5","act":{"at":2,"url":"https://pages.example/later"}}""")
        assertNull(nextStartedActivity())
    }

    @Test
    fun ratePushAsksTheProviderForAnInAppReview() {
        startApp()
        push("""{"pt":12,"pid":"rate-1"}""")
        // Idling lets the push reach the provider before the count is read.
        idle()

        val component = Obsalio.nmProviderComponent as StubProviderComponent
        // The stub provider component counts review requests, and exactly one is expected.
        assertEquals(1, component.reviewRequests)
    }
}
