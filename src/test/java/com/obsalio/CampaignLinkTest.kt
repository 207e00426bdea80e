/*
 * Launches a first activity with a VIEW intent on a campaign link, then checks the n:lc event's
 * fields and the ids on the request that carried it.
 */
package com.obsalio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.NMSDKModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The first activity of a fresh start opened by a campaign link (nm_campid, nm_fid) ->
 * n:lc, and the campaign and flow ids on the requests that follow.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignLinkTest {

    @Test
    fun campaignLinkOnLaunchSendsLinkEventAndSetsIds() {
        initSdk()
        val link = Uri.parse("myapp://offer?nm_campid=camp-7&nm_campname=Summer&nm_source=sms&nm_medium=link&nm_fid=flow-3")

        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()

        awaitEvents("n:lc")
        val event = backend.events("n:lc").single()
        // The link's query lands in short fields: nm_campid as ea, nm_campname as eb, nm_source as
        // eg, nm_medium as et.
        assertEquals("camp-7", event.get("ea").asString)
        assertEquals("Summer", event.get("eb").asString)
        assertEquals("sms", event.get("eg").asString)
        assertEquals("link", event.get("et").asString)
        val ids = backend.requests("/event/fire").first { it.body.toString().contains("n:lc") }.ids()
        // The campaign id doubles as the push id, pid, and nm_fid becomes fid.
        assertEquals("camp-7", ids.get("pid").asString)
        assertEquals("flow-3", ids.get("fid").asString)
        // The push id is also kept in the state manager for the requests that follow.
        assertEquals("camp-7", NMSDKModule.stateManager.getIdentifiers().getPushId())
    }
}
