/*
 * Replays a push that was opened on a cold start before any session existed. The push is delivered
 * with the stub provider, and its notification's content intent is followed into the push
 * trampoline twice: once as sent, and once as the activity that first instance started. No open
 * event may reach the backend until a plain first activity opens the session.
 */
package com.obsalio

import android.app.Activity
import com.obsalio.PushTestSupport.Recorder
import com.obsalio.PushTestSupport.awaitNotification
import com.obsalio.PushTestSupport.awaitStarted
import com.obsalio.PushTestSupport.contentIntentSent
import com.obsalio.PushTestSupport.message
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.awaitEvents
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
 * A push opened before the app had a session waits; the app's first activity opens the
 * session, and the push's open and action are replayed then.
 */
@RunWith(RobolectricTestRunner::class)
class WaitingPushTest {

    @Test
    fun pushOpenedBeforeTheSessionIsReplayedWhenTheAppOpens() {
        val recorder = Recorder()
        initSdk(configuration().addProvider(StubProvider()).nmPushActionCallbacks(recorder))
        Obsalio.handlePushMessage(app(), message(
            """{"pt":1,"pid":"4001","act":{"at":2,"url":"https://example.com/news"},"ps":{"ctext":"News"}}"""))

        // Cold start from the notification: the trampoline has no session, so it only opens the app.
        Robolectric.buildActivity(ObsalioActivityPush::class.java, awaitNotification(4001).contentIntentSent()).create()
        // The second trampoline is built from the intent the first one started, following the
        // chain a real tap would take.
        Robolectric.buildActivity(ObsalioActivityPush::class.java, awaitStarted(ObsalioActivityPush::class.java)).create()
        // The pause gives any open event time to be sent before the check that none was.
        Thread.sleep(300)
        assertTrue(backend.events("n:po").isEmpty())

        // The app's own first activity opens the session, and the waiting push runs.
        Robolectric.buildActivity(Activity::class.java).setup()
        awaitEvents("n:po")
        assertEquals("4001", backend.events("n:po").single().get("fs").asString)
        // After the replay, the push's action opens the popup activity.
        awaitStarted(ObsalioWebViewPopupActivity::class.java)
    }
}
