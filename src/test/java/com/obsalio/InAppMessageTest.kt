/*
 * Drives in-app banners end to end. A push goes in through push, bannerOn finds the banner on the
 * host activity, and the tests click its views directly. setUp starts the app with callbacks that
 * log each call into appCalls, while the backend's records hold the events sent. Showing and
 * reporting finish asynchronously, so each test waits for the banner, acts, then waits for the
 * events and callbacks; awaitBannerGone runs the main looper forward so the removal takes place.
 */
package com.obsalio

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obsalio.PresentationTestSupport.HostActivity
import com.obsalio.PresentationTestSupport.bannerOn
import com.obsalio.PresentationTestSupport.closeActivities
import com.obsalio.PresentationTestSupport.push
import com.obsalio.PresentationTestSupport.startApp
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An in-app message push shows a banner over the app's screen, which reports n:psw, n:po
 * with its action on a tap, or n:pdm on cancel, and tells the app through its callbacks.
 */
@RunWith(RobolectricTestRunner::class)
class InAppMessageTest {

    /**
     * Callbacks may run off the test thread; a CopyOnWriteArrayList lets await read it while they
     * add. An entry reads like shown:iam-1, or kind:null when the message is null.
     */
    private val appCalls = CopyOnWriteArrayList<String>()
    private lateinit var host: ActivityController<HostActivity>

    @Before
    fun setUp() {
        // Cleared before the app starts, so single() and the n:po check see only this test's
        // events.
        backend.clearRecords()
        host = startApp(configuration().nmInAppMessageActionCallbacks(object : NMInAppMessageActionCallbacks {
            override fun onInAppMessageShown(context: Context?, inAppMessage: ObsalioInAppMessage?) {
                appCalls.add("shown:${inAppMessage?.id}")
            }

            override fun onInAppMessageOpen(context: Context?, inAppMessage: ObsalioInAppMessage?) {
                appCalls.add("open:${inAppMessage?.id}")
            }

            override fun onInAppMessageDismissed(context: Context?, inAppMessage: ObsalioInAppMessage?) {
                appCalls.add("dismissed:${inAppMessage?.id}")
            }
        }))
    }

    @After
    fun tearDown() = closeActivities()

    /**
     * The piid is the pid plus -i, so bannerPush("iam-1") sends pid iam-1 and piid iam-1-i. The
     * tests expect fs to carry the pid. A ttl of 60 keeps the banner up for the whole test.
     */
    private fun bannerPush(id: String) = push("""{"pt":10,"pid":"$id","piid":"$id-i",
        "iam":{"tid":0,"tt":"Spring sale","txt":"Ten percent off","ttl":60},
        "act":{"at":4,"event":{"n":"banner_tap"}}}""")

    /**
     * await's own result is dropped. Once the banner is known to be there it is looked up again,
     * so the !! cannot fail.
     */
    private fun awaitBanner() = await("the banner") { bannerOn(host.get()) != null }.let { bannerOn(host.get())!! }

    private fun awaitBannerGone() {
        // The banner slides out before it is taken off the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(bannerOn(host.get()))
    }

    @Test
    fun inAppPushShowsTheBannerAndATapRunsItsAction() {
        bannerPush("iam-1")

        val banner = awaitBanner()
        assertEquals("Spring sale", banner.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Ten percent off", banner.findViewById<TextView>(R.id.text).text.toString())
        awaitEvents("n:psw")
        assertEquals("iam-1", backend.events("n:psw").single().get("fs").asString)
        await("the shown callback") { "shown:iam-1" in appCalls }

        banner.findViewById<View>(R.id.container).performClick()

        awaitEvents("n:po", "n:rpa")
        assertEquals("iam-1", backend.events("n:po").single().get("fs").asString)
        await("the open callback") { "open:iam-1" in appCalls }
        awaitBannerGone()
    }

    @Test
    fun aBannerWithoutTimeToLiveOutlastsTheEarlierBannersTimer() {
        // The first banner is dismissed by hand long before its ttl runs out, so its timer is
        // still pending when the second banner comes.
        push("""{"pt":10,"pid":"iam-3","iam":{"tid":0,"tt":"First","ttl":1},"act":{"at":0}}""")
        awaitBanner().findViewById<View>(R.id.cancel_action).performClick()
        awaitBannerGone()

        // No time to live: the banner stays, and the first banner's timer (1 s) leaves it alone.
        push("""{"pt":10,"pid":"iam-4","iam":{"tid":0,"tt":"Second"},"act":{"at":0}}""")
        awaitBanner()
        // Both real time and looper time pass the 1 s mark: 1.5 s of sleep for timers on the wall
        // clock, then 2 s of idling the looper. If the old timer took the banner, bannerOn gives
        // null and the title reads as the string null, which fails the equality.
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Second", bannerOn(host.get())?.findViewById<TextView>(R.id.title)?.text.toString())
    }

    @Test
    fun coloursThatCanNotBeReadFallBackToTheStyles() {
        // bcl and fcl hold no readable colour. The title is expected to keep the colour of
        // R.color.obsalio_in_app_message_title.
        push("""{"pt":10,"pid":"iam-5","iam":{"tid":0,"tt":"Sale","txt":"Today","ttl":60,
            "omc":true,"bcl":"dark-red","fcl":"#12","brd":"8"},"act":{"at":0}}""")

        val banner = awaitBanner()
        assertEquals(host.get().getColor(R.color.obsalio_in_app_message_title),
            banner.findViewById<TextView>(R.id.title).currentTextColor)
    }

    @Test
    fun cancelDismissesTheBanner() {
        bannerPush("iam-2")
        val banner = awaitBanner()

        banner.findViewById<View>(R.id.cancel_action).performClick()

        awaitEvents("n:pdm")
        assertEquals("iam-2", backend.events("n:pdm").single().get("fs").asString)
        await("the dismissed callback") { "dismissed:iam-2" in appCalls }
        // setUp cleared the records, so any n:po here could only come from the cancel.
        assertEquals(false, backend.eventCodes().contains("n:po"))
        awaitBannerGone()
    }
}
