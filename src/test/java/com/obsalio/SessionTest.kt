/*
 * Checks the first session of a process. An event sent after init but before any activity stays
 * queued, and the first Robolectric activity then triggers /session/init. After that, the queue
 * drains with the new session id and the app's API key. Results are read from the shared backend
 * records and the SDK state manager, so the test depends on initSdk having run and on no earlier
 * activity having opened a session.
 */
package com.obsalio

import android.app.Activity
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.callbacks.NMResultCallback
import com.obsalio.core.NMSDKModule
import com.obsalio.events.ObsalioEventGeneric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun firstActivityOpensSessionKeepsConfigAndDrainsTheQueue() {
        initSdk()
        var segments: List<ObsalioSegment>? = null
        // The callback keeps the segments from the init result. It is set before the activity
        // starts so that the session's answer reaches it.
        Obsalio.initSessionCallback = NMResultCallback { result, _ -> segments = result?.segments }
        // Sent before any session exists: it waits in the queue.
        Obsalio.sendEvent(ObsalioEventGeneric("queued", mapOf("n" to 1)))
        // The sleep gives background work time to send the event; the empty check then shows it
        // was held back.
        Thread.sleep(300)
        assertTrue(backend.requests("/event/fire").isEmpty())

        Robolectric.buildActivity(Activity::class.java).setup()

        awaitRequests("/session/init")
        awaitEvents("n:oa", "queued")
        // single() also asserts that exactly one session was opened, so a second init would fail
        // the test here.
        val sessionId = backend.sessionIds().single()
        assertEquals(sessionId, SdkTestSupport.sessionId)
        assertEquals(1, NMSDKModule.stateManager.getAppConfigVersion())
        assertTrue(NMSDKModule.stateManager.isScreenFlowEnabled())
        // The queued event went out with the new session's id and the app's API key.
        val fire = backend.requests("/event/fire").first { it.body.toString().contains("queued") }
        assertEquals(sessionId, fire.ids().get("sid").asString)
        assertEquals("test-api-key", fire.header("X-obsalio-api-key"))
        assertNotNull(backend.lastBody("/session/init").get("dvc"))
        // The app is told the device's segments.
        assertEquals(2, segments?.size)
    }
}
