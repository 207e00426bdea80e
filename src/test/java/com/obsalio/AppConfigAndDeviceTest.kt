/*
 * Drives the SDK under Robolectric against the stub backend: each test inits the SDK, reuses the
 * one session opened by the first test's activity, and then checks what reached the backend, the
 * wrapper callbacks or the screen. The config-push test counts /config/get calls before and after,
 * so fetches made earlier do not matter. The two deep-link tests share openTestDeviceLink, which
 * launches the activity the manifest resolves and returns the dialog's text.
 */
package com.obsalio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.NMSDKModule
import com.obsalio.stubs.provider.StubProvider
import com.obsalio.stubs.provider.StubProviderComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * App config refresh, the wrapper API (InternalObsalio), adding a test device
 * through its deep link, and the advertising id.
 */
@RunWith(RobolectricTestRunner::class)
class AppConfigAndDeviceTest {

    companion object {
        /** The provider component of every test here; whichever test opens the session, the ad id goes then. */
        val component = StubProviderComponent().apply { adId = "ad-123" }
    }

    /** The first test's activity opens the session, which the later tests keep. */
    @Before
    fun setUp() {
        initSdk(configuration().addProvider(StubProvider(component)))
        if (SdkTestSupport.sessionId == null) Robolectric.buildActivity(Activity::class.java).setup()
        await("a session") { SdkTestSupport.sessionId != null }
    }

    /**
     * Hands the SDK a push whose "_nm" JSON carries pt 8 and the given cfgV, the version the test
     * compares with the one kept.
     */
    private fun configPush(version: Int) =
        Obsalio.handlePushMessage(app(), mapOf("_nm" to """{"pt":8,"cfgV":$version}"""))

    @Test
    fun newerConfigPushRefreshesTheAppConfigAndTellsTheWrapper() {
        var told: InternalAppConfig? = null
        InternalObsalio.setAppConfigCallback { told = it }
        // Counted before the pushes, so fetches made by setUp or earlier tests do not affect the
        // +1 below.
        val requestsBefore = backend.requests("/config/get").size

        configPush(0) // not newer than the one kept: nothing is fetched
        configPush(50)

        await("the app config listener") { told != null }
        // Cleared before any assert can fail, so the callback never outlives this test.
        InternalObsalio.setAppConfigCallback(null)
        // Exactly one fetch: the cfgV 50 push caused it and the cfgV 0 push none.
        assertEquals(requestsBefore + 1, backend.requests("/config/get").size)
        assertEquals(InternalAppConfig(true, true, false), told)
        assertEquals(told, InternalObsalio.getAppConfig())
        // The kept version is 1, not the 50 the push named.
        assertEquals(1, NMSDKModule.stateManager.getAppConfigVersion())
    }

    @Test
    fun wrapperTracksListedViewsAndActionsAndSetsItsPlatform() {
        InternalObsalio.trackView("not_listed") // not in the app config: not sent
        InternalObsalio.trackView("home_banner")
        InternalObsalio.trackAction("buy_button", 0)
        awaitEvents("n:shv", "n:va")

        // Only the listed view arrives, and under its short code from the config, not under its
        // name.
        assertEquals(listOf("hb"), backend.events("n:shv").map { it.get("ea").asString })
        val action = backend.events("n:va").single()
        assertEquals("bb", action.get("ea").asString)
        assertEquals(0, action.get("ed").asInt)
        // Flutter tracks its own screens: the native screen flow is off for it.
        InternalObsalio.setPlatform(Platform.FLUTTER)
        assertFalse(NMSDKModule.stateManager.isScreenFlowEnabled())
        // Setting Unity turns the screen flow back on, so the flag follows the last platform set.
        InternalObsalio.setPlatform(Platform.UNITY)
        assertTrue(NMSDKModule.stateManager.isScreenFlowEnabled())
    }

    private fun openTestDeviceLink(link: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The manifest sends the deep link to the SDK's activity.
        assertEquals(ObsalioActivityAddTestDevice::class.java.name,
            app().packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup() takes the activity through its creation and resume with the link as its intent.
        val activity = Robolectric.buildActivity(ObsalioActivityAddTestDevice::class.java, intent).setup().get()
        // Both the success and the error dialog start with "Test device", so this one wait serves
        // both tests.
        await("the result dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Test device") == true
        }
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        dialog.dismiss()
        SdkTestSupport.idle()
        // Dismissing the dialog ends the activity.
        assertTrue(activity.isFinishing)
        return message
    }

    @Test
    fun testDeviceLinkAddsTheDeviceAndShowsSuccess() {
        val message = openTestDeviceLink("obsalio://addtestdevice?tester=t1&code=42")

        assertEquals("Test device added successfully!", message)
        // The link's query string reaches the backend verbatim as the device's parameters.
        assertEquals("tester=t1&code=42", backend.testDevices().last())
    }

    @Test
    fun testDeviceLinkWithoutQuerySendsNothingAndShowsTheReason() {
        val sent = backend.testDevices().size

        val message = openTestDeviceLink("obsalio://addtestdevice")

        assertTrue(message, message.contains("Query parameter is required"))
        // The count is unchanged: a link without a query sends no request.
        assertEquals(sent, backend.testDevices().size)
    }

    /**
     * Passes whichever test opened the session, since the shared component gave the same ad id to
     * every setUp.
     */
    @Test
    fun providerAdIdGoesToTheBackendAtSessionStart() {
        // setUp opened the session (in this test or an earlier one).
        await("the ad id") { backend.adIds().contains("ad-123") }
    }
}
