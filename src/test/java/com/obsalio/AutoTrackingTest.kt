/*
 * Checks automatic and manual view and action tracking: setUp puts tracked paths with their short
 * codes into the app config and clears the records, each test acts in the shop activity, and
 * event() waits for the one matching event at the stub backend. Only listed paths are sent, unless
 * the config marks the app as a test device.
 */
package com.obsalio

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoTrackingTest {

    @Before
    fun setUp() {
        initSdk()
        // What the backend tracks in this app: paths as the SDK builds them ("Activity|Fragment|id").
        backend.setAppConfigField("ta", JsonParser.parseString(
            """[{"pt": "Shop|Home|button1", "sc": "buy"}, {"pt": "Shop|Home|pay", "sc": "pay"}]"""))
        // Views are listed the same way, by plain name or by path.
        backend.setAppConfigField("tv", JsonParser.parseString(
            """[{"pt": "home_banner", "sc": "hb"}, {"pt": "Shop|Home|offer_card", "sc": "oc"}]"""))
        // Cleared after the config is set, so each test sees only the events it causes itself.
        backend.clearRecords()
    }

    @After
    fun tearDown() = closeApp()

    /** A finger's tap, given to the window as Android gives it. */
    private fun tap(activity: Activity, view: View) {
        // The view's centre in window coordinates, the same space the decor view dispatches in.
        val rect = Rect().also { view.getGlobalVisibleRect(it) }
        val time = SystemClock.uptimeMillis()
        // A down and then an up at the same point and time make a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, rect.exactCenterX(), rect.exactCenterY(), 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * Waits until an event with that key and value arrives, then fails if there is more than one.
     */
    private fun event(code: String, key: String, value: String): JsonObject {
        await("$code with $key $value") { backend.events(code).any { it.get(key)?.asString == value } }
        return backend.events(code).single { it.get(key)?.asString == value }
    }

    @Test
    fun tapOnATrackedViewSendsItsCode() {
        val shop = openShop().get()
        tap(shop, shop.findViewById(android.R.id.checkbox))
        tap(shop, shop.findViewById(android.R.id.button1))

        assertEquals(JsonPrimitive(0), event("n:va", "ea", "buy").get("ed"))
        // The check box's path is not tracked: nothing was sent for it.
        assertEquals(1, backend.events("n:va").size)
    }

    @Test
    fun viewsShownAndComposeActionsAreSentByTheirCode() {
        openShop()
        InternalObsalio.trackView("home_banner")
        Obsalio.trackComposeView("offer_card")
        Obsalio.trackComposeAction("pay")

        event("n:shv", "ea", "hb")
        event("n:shv", "ea", "oc")
        // A Compose action is sent with ed -1, while a native tap is sent with 0.
        assertEquals(JsonPrimitive(-1), event("n:va", "ea", "pay").get("ed"))
    }

    @Test
    fun aTestDeviceSendsEveryPath() {
        // The "td" flag makes the app a test device: every path goes out under the n:vat and
        // n:shvt codes, with the full path in eb.
        backend.setAppConfigField("td", JsonPrimitive(true))
        try {
            val shop = openShop().get()
            tap(shop, shop.findViewById(android.R.id.checkbox))
            Obsalio.trackComposeView("banner")

            assertEquals(JsonPrimitive(1), event("n:vat", "eb", "Shop|Home|checkbox").get("ed"))
            event("n:shvt", "eb", "Shop|Home|banner")
        } finally {
            // Reset in finally, so a failure cannot leave later tests sending every path.
            backend.setAppConfigField("td", JsonPrimitive(false))
        }
    }
}
