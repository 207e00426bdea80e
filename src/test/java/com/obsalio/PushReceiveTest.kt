/*
 * Feeds push payloads to Obsalio.handlePushMessage and checks what each kind leads to:
 * notifications, receipts, app callbacks, config fetches, popup screens, in-app messages and
 * recalls. Every test starts with the SDK set up with the StubProvider, a Recorder for the push
 * callbacks and a listener collecting the texts of shown in-app messages. The session is open and
 * the backend's records are cleared before each test. Where a test asserts that something did not
 * happen, it first sleeps briefly and runs the main looper, so that a late request or screen would
 * still be caught.
 */
package com.obsalio

import android.content.Context
import com.obsalio.PushTestSupport.Recorder
import com.obsalio.PushTestSupport.awaitNotification
import com.obsalio.PushTestSupport.awaitStarted
import com.obsalio.PushTestSupport.message
import com.obsalio.PushTestSupport.nextStarted
import com.obsalio.PushTestSupport.notifications
import com.obsalio.PushTestSupport.openSession
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.idle
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import com.obsalio.core.NMSDKModule
import com.obsalio.push.NMPushChecker
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A push message from the provider is receipted (n:prd) when asked and acted on by its
 * type. The app is in front with a session.
 */
@RunWith(RobolectricTestRunner::class)
class PushReceiveTest {

    /**
     * Kept so the rate-push test can read how many reviews this provider was asked for.
     */
    private val provider = StubProvider()
    private val recorder = Recorder()
    private val inAppShown = mutableListOf<String?>()

    @Before
    fun setUp() {
        initSdk(configuration().addProvider(provider).nmPushActionCallbacks(recorder)
            .nmInAppMessageActionCallbacks(object : NMInAppMessageActionCallbacks {
                override fun onInAppMessageShown(context: Context?, inAppMessage: ObsalioInAppMessage?) {
                    // Collects the text of each message shown. A message without text adds null.
                    inAppShown += inAppMessage?.text
                }
            }))
        openSession()
        // Otherwise the session's own requests would be counted by the assertions on events and
        // requests.
        backend.clearRecords()
    }

    private fun receive(nm: String) = Obsalio.handlePushMessage(app(), message(nm))

    @Test
    fun notificationPushIsReceiptedShownAndPassedToTheApp() {
        // The payload sets dr. The test expects pid 2001 as the notification id, in the callback
        // and as the receipt's fs, and inst-1 as the receipt's piid.
        receive("""{"pt":1,"pid":"2001","piid":"inst-1","dr":true,"ps":{"ctitle":"Hello","ctext":"World"}}""")

        awaitNotification(2001)
        recorder.await("receive:2001")
        awaitEvents("n:prd")
        val receipt = backend.events("n:prd").single()
        assertEquals("2001", receipt.get("fs").asString)
        assertEquals("inst-1", receipt.get("piid").asString)
    }

    @Test
    fun silentAndForeignPushesOnlyReachTheApp() {
        receive("""{"pt":6,"pid":"2002"}""")
        // A map without _nm: the Recorder writes it as receive:null, because no push object comes
        // with it.
        Obsalio.handlePushMessage(app(), mapOf("title" to "Not ours"))

        recorder.await("receive:2002")
        recorder.await("receive:null")
        assertTrue(recorder.bundles.any { it.getString("title") == "Not ours" })
        // Neither payload led to a notification, and neither set dr, so no receipt is expected.
        assertEquals(0, notifications().size())
        assertTrue(backend.events("n:prd").isEmpty())
    }

    @Test
    fun configPushFetchesTheConfigOnlyWhenItIsNewer() {
        val version = NMSDKModule.stateManager.getAppConfigVersion()
        // The first payload carries the stored version and the second one version higher, so
        // exactly one /config/get must follow.
        receive("""{"pt":8,"pid":"2003","cfgV":$version}""")
        receive("""{"pt":8,"pid":"2004","cfgV":${version + 1}}""")

        awaitRequests("/config/get")
        // Gives a second, unwanted /config/get time to arrive before the count.
        Thread.sleep(300)
        assertEquals(1, backend.requests("/config/get").size)
    }

    @Test
    fun popupPushesShowTheirWebViewAndAForceUpdateHoldsBackTheRest() {
        receive("""{"pt":3,"pid":"2005","act":{"at":2,"url":"https://example.com/offer"}}""")
        val popup = awaitStarted(ObsalioWebViewPopupActivity::class.java)
        // The popup's data carries the URL from the payload's act.
        assertTrue(popup.getStringExtra(BaseWebViewActivity.EXTRA_POPUP_DATA)!!.contains("https://example.com/offer"))

        // A rate push asks the provider for its in-app review.
        receive("""{"pt":12,"pid":"2006"}""")
        await("review requested") { provider.component.reviewRequests == 1 }

        // A force update can't be dismissed, and the popups after it are dropped.
        receive("""{"pt":13,"pid":"2007","act":{"at":2,"url":"https://example.com/update"}}""")
        val forced = awaitStarted(ObsalioWebViewPopupActivity::class.java)
        assertTrue(forced.getStringExtra(BaseWebViewActivity.EXTRA_POPUP_DATA)!!.contains("dismissCancel"))
        receive("""{"pt":3,"pid":"2008","act":{"at":2,"url":"https://example.com/later"}}""")
        Thread.sleep(300)
        idle()
        // The 2008 popup was dropped: after the wait and a looper pass no further activity was
        // started. awaitStarted had already taken the earlier intents off the queue.
        assertNull(nextStarted())
    }

    @Test
    fun inAppMessagePushIsShownOverTheApp() {
        receive("""{"pt":10,"pid":"2009","act":{"at":0},"iam":{"tid":0,"tt":"Hi","txt":"Welcome back","ttl":30}}""")

        await("in-app message shown") { inAppShown.isNotEmpty() }
        // single() also fails if the message was shown twice.
        assertEquals("Welcome back", inAppShown.single())
    }

    @Test
    fun recallPushRemovesItsNotification() {
        receive("""{"pt":1,"pid":"2010","ps":{"ctext":"Soon gone"}}""")
        awaitNotification(2010)

        // The recall names the same pid, which is also the notification id awaited above.
        receive("""{"pt":11,"pid":"2010"}""")
        await("notification recalled") { notifications().getNotification(2010) == null }
    }

    @Test
    fun showOncePushIsActedOnOnce() {
        val nm = """{"pt":6,"pid":"2011","dr":true,"dsm":true}"""
        // The same payload is delivered twice, with dsm set.
        receive(nm)
        receive(nm)

        recorder.await("receive:2011")
        awaitEvents("n:prd")
        Thread.sleep(300)
        idle()
        // Exactly one callback and one receipt are expected for the two deliveries.
        assertEquals(1, recorder.calls.count { it == "receive:2011" })
        assertEquals(1, backend.events("n:prd").size)
    }

    @Test
    fun mapNestedDeeperThanTheSearchIsNotTakenForAnObsalioPush() {
        var nested: Map<String, Any> = mapOf("title" to "Not ours")
        // After seven wraps the title sits under seven nested level keys.
        repeat(7) { nested = mapOf("level" to nested) }

        // The wrapped map is not taken for a push, while an _nm one level down under data is
        // found.
        assertFalse(NMPushChecker.containsObsalioPush(nested))
        assertTrue(NMPushChecker.containsObsalioPush(mapOf("data" to mapOf("_nm" to "{}"))))
    }
}
