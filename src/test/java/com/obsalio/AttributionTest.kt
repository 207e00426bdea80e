/*
 * Sets the install referrer on a stub provider, registers the app's receiver, inits the SDK and
 * opens an activity so the session starts; it then checks the n:ir event's fields, the flow id on
 * its request, what the state manager kept and the params the receiver got.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.util.Base64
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The install referrer the provider reports at the session start -> n:ir, the referrer
 * values and flow id kept, and the referrer broadcast to the app's receiver.
 */
@RunWith(RobolectricTestRunner::class)
class AttributionTest {

    /** The app's subclass of ObsalioInstallReferrerReceiver (the example app registers one, ExampleReferrerReceiver). */
    class AppReferrerReceiver : ObsalioInstallReferrerReceiver() {
        /**
         * Each delivery is appended, so the test can check that exactly one arrived.
         */
        val received = mutableListOf<ObsalioReferrerParams>()

        override fun onReferrerParametersAvailable(context: Context, obsalioReferrerParams: ObsalioReferrerParams) {
            received += obsalioReferrerParams
        }
    }

    @Test
    fun installReferrerSendsEventKeepsValuesAndTellsTheApp() {
        val link = "utm_source=news&nm_campid=camp-1"
        val component = StubProviderComponent().apply {
            // No click time: the provider left it out.
            referrer = mutableMapOf(
                "installTime" to "1700000000000",
                "installVersion" to "2.1.0",
                "instantExperienceLaunched" to "false",
                "referrerLink" to link,
                "nm_campid" to "camp-1",
                "nm_campname" to "Spring",
                "nm_source" to "news",
                "nm_medium" to "email",
                "nm_fid" to "flow-9",
                "nm_deeplink" to Base64.encodeToString("myapp://offer/1".toByteArray(), Base64.NO_WRAP)
            )
        }
        val receiver = AppReferrerReceiver()
        // Registered before initSdk and the activity, so the receiver is already listening when
        // the session start sends the broadcast.
        app().registerReceiver(receiver, IntentFilter(ObsalioInstallReferrerReceiver.ACTION_INSTALL_REFERRER_ACTION),
            Context.RECEIVER_NOT_EXPORTED)
        initSdk(configuration().addProvider(StubProvider(component)))

        Robolectric.buildActivity(Activity::class.java).setup()

        awaitEvents("n:ir")
        val event = backend.events("n:ir").single()
        // The referrer map's keys land under short event fields: nm_campid as ea, nm_campname as
        // eb, nm_source as eg, nm_medium as et.
        assertEquals("camp-1", event.get("ea").asString)
        assertEquals("Spring", event.get("eb").asString)
        assertEquals("news", event.get("eg").asString)
        assertEquals("email", event.get("et").asString)
        // referrerLink goes to eh, installVersion to ef, and the installTime string becomes the
        // number in fj.
        assertEquals(link, event.get("eh").asString)
        assertEquals("2.1.0", event.get("ef").asString)
        assertEquals(1700000000000, event.get("fj").asLong)
        // The flow id is not an event field; it sits in the ids of the /event/fire request that
        // carried n:ir.
        assertEquals("flow-9", backend.requests("/event/fire").first { it.body.toString().contains("n:ir") }
            .ids().get("fid").asString)
        assertEquals(link, NMSDKModule.stateManager.referrerUrl)
        assertEquals("flow-9", NMSDKModule.stateManager.getIdentifiers().getFlowId())

        await("the referrer broadcast") { receiver.received.isNotEmpty() }
        val params = receiver.received.single()
        assertEquals("camp-1", params.campaignId)
        // The same install time, read as milliseconds since the epoch.
        assertEquals(Date(1700000000000), params.getInstallTime())
        // The map has no click time, so the params report null.
        assertNull(params.getReferrrerClickTime())
        // nm_deeplink was sent as Base64 and arrives decoded.
        assertEquals("myapp://offer/1", params.deeplink_url)
    }
}
