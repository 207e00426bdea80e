/*
 * Drives the activity lifecycle around pushes to check when stored popups and in-app messages are
 * shown or dropped. Each test starts a host activity, delivers a push and moves the host to the
 * background or to another screen with pause, stop, restart and resume. It then checks for a
 * started activity, a banner view, backend events and what the state manager still holds. setUp
 * clears the backend's records so that events counted with single() belong to the current test.
 * tearDown closes the activities so the next test starts in the foreground again.
 */
package com.obsalio

import android.view.View
import android.widget.TextView
import com.obsalio.PresentationTestSupport.OtherActivity
import com.obsalio.PresentationTestSupport.bannerOn
import com.obsalio.PresentationTestSupport.closeActivities
import com.obsalio.PresentationTestSupport.launchStarted
import com.obsalio.PresentationTestSupport.nextStartedActivity
import com.obsalio.PresentationTestSupport.open
import com.obsalio.PresentationTestSupport.push
import com.obsalio.PresentationTestSupport.startApp
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.idle
import com.obsalio.core.NMSDKModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Popups and in-app messages that could not be shown when they arrived are kept and shown
 * when the app comes to the foreground or changes screen; instant ones are dropped in the
 * background.
 */
@RunWith(RobolectricTestRunner::class)
class StoredPresentationTest {

    /**
     * A getter rather than a stored value, so each use reads NMSDKModule's state manager at that
     * moment.
     */
    private val stateManager get() = NMSDKModule.stateManager

    @Before
    fun setUp() = backend.clearRecords()

    @After
    fun tearDown() = closeActivities()

    /**
     * Builds a push with pt 3 and the given id; the is field carries the instant flag, and the id
     * is also put into the action url.
     */
    private fun popupPush(id: String, instant: Boolean = false) =
        push("""{"pt":3,"pid":"$id","is":$instant,"act":{"at":2,"url":"https://pages.example/$id"}}""")

    private fun bannerPush(id: String, title: String) =
        push("""{"pt":10,"pid":"$id","iam":{"tid":0,"tt":"$title","ttl":60},"act":{"at":3}}""")

    @Test
    fun popupArrivingInTheBackgroundIsShownWhenTheAppComesBack() {
        val host = startApp()
        host.pause().stop()
        popupPush("later-1")
        // Idling lets the push be handled before the check that no activity was started while the
        // host was stopped.
        idle()
        assertNull(nextStartedActivity())

        host.restart().resume()

        launchStarted(ObsalioWebViewPopupActivity::class.java)
        awaitEvents("n:psw")
        assertEquals("later-1", backend.events("n:psw").single().get("fs").asString)
        // Once the popup is shown, the state manager no longer holds it.
        assertNull(stateManager.getPopup())
    }

    @Test
    fun instantPopupArrivingInTheBackgroundIsDropped() {
        val host = startApp()
        host.pause().stop()
        popupPush("instant-1", instant = true)

        host.restart().resume()

        assertNull(nextStartedActivity())
    }

    @Test
    fun instantPopupLeftStoredIsDroppedWhenTheAppGoesToTheBackground() {
        // The app takes over the presentation, so the popup stays stored meanwhile.
        val host = startApp(configuration().nmPushPresentationCallbacks { true })
        popupPush("instant-2", instant = true)
        assertEquals("instant-2", stateManager.getPopup()?.id)

        // Stopping the host is the step that drops the stored instant popup.
        host.pause().stop()

        assertNull(stateManager.getPopup())
    }

    @Test
    fun inAppMessageArrivingInTheBackgroundIsShownWhenTheAppComesBack() {
        val host = startApp()
        host.pause().stop()
        bannerPush("later-iam", "Back again")
        await("the stored message") { stateManager.getInAppMessage()?.id == "later-iam" }

        host.restart().resume()

        await("the banner") { bannerOn(host.get()) != null }
        awaitEvents("n:psw")
        assertNull(stateManager.getInAppMessage())
    }

    @Test
    fun inAppMessageWaitingBehindAShownBannerIsShownOnTheNextScreen() {
        val host = startApp()
        bannerPush("first", "First")
        await("the first banner") { bannerOn(host.get()) != null }
        bannerPush("second", "Second")
        // Kept once it is stored, as a banner is on screen.
        await("the second message kept") {
            // The log line is the only sign that the second message was kept rather than shown, so
            // the test polls Robolectric's captured log.
            ShadowLog.getLogsForTag("Obsalio").any { it.msg == "Store in-app message for future presentation." }
        }
        // Dismissing the first banner frees the screen, yet the second message is expected only on
        // the next activity opened, not on this one.
        bannerOn(host.get())!!.findViewById<View>(R.id.cancel_action).performClick()
        idle()

        host.pause()
        val other = open(OtherActivity::class.java)

        await("the second banner") { bannerOn(other.get()) != null }
        assertEquals("Second", bannerOn(other.get())!!.findViewById<TextView>(R.id.title).text.toString())
    }
}
