/*
 * Checks that disablePush and enablePush both reach the backend with src 1, and that the session
 * start sends the app's current push setting again.
 */
package com.obsalio

import android.app.Activity
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app turns push off and on (source app, 1); the behaviour sync at the session start
 * sends the app's setting again.
 */
@RunWith(RobolectricTestRunner::class)
class PushEnableTest {

    @Test
    fun appSettingReachesTheBackendAndTheSessionStartSyncsIt() {
        initSdk(configuration().addProvider(StubProvider()))
        Obsalio.disablePush()

        // The app's call waits for the session; the session start's sync reads the app's setting.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Two requests are expected: the call made before the session, and the sync at the session
        // start.
        awaitRequests("/push/disable", 2)
        assertTrue(backend.requests("/push/disable").all { it.body.get("src").asInt == 1 })
        // disablePush alone must never lead to an enable request.
        assertTrue(backend.requests("/push/enable").isEmpty())

        Obsalio.enablePush()
        awaitRequests("/push/enable")
        assertEquals(1, backend.lastBody("/push/enable").get("src").asInt)
        // After the enable, the backend's recorded push states hold true at 1.
        assertEquals(true, backend.pushStates()[1])
    }
}
