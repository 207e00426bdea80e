/*
 * Hands JSON pushes to Obsalio.handlePushMessage and checks the notifications posted under each
 * pid, one test per style. Custom styles are checked by drawing their RemoteViews into a real view
 * with drawn, then reading its texts and images. Clicks on those views make the SDK post the
 * notification again, so awaitNotification is given a condition and waits for the redrawn state.
 * setUp starts the SDK with a StubProvider before each test.
 */
package com.obsalio

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.obsalio.PushTestSupport.IMAGE
import com.obsalio.PushTestSupport.awaitNotification
import com.obsalio.PushTestSupport.contentIntentSent
import com.obsalio.PushTestSupport.message
import com.obsalio.PushTestSupport.notifications
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.idle
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A received push is shown in its style (text, big picture, slider, carousel,
 * product discovery, banner) with its channel, group, buttons and icons; carousel and product
 * discovery navigate through ObsalioPushBroadcast.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationStyleTest {

    @Before
    fun setUp() {
        initSdk(configuration().addProvider(StubProvider()))
    }

    private fun receive(nm: String) = Obsalio.handlePushMessage(app(), message(nm))

    /** The notification's custom view as the system would draw it. */
    private fun RemoteViews.drawn(): View = apply(app(), FrameLayout(app()))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each title becomes one carousel item with an id by position, the shared image, and text and
     * button built from the title. For example, items("A") gives id i0, ctitle A, ctext About A
     * and btn Buy A.
     */
    private fun items(vararg titles: String) = titles.mapIndexed { i, t ->
        """{"id":"i$i","bpp":"$IMAGE","ctitle":"$t","ctext":"About $t","btn":"Buy $t","act":{"at":0}}"""
    }.joinToString(",", "[", "]")

    @Test
    fun textPushIsShownWithItsChannelGroupButtonsAndIcons() {
        receive("""{"pt":2,"pid":"1001","thread-id":"7","act":{"at":0},
            "ps":{"id":0,"ctitle":"Title","ctext":"Text","bctext":"Longer text","chid":"offers","chn":"Offers"},
            "ia":[{"id":"b1","text":"Buy","act":{"at":0}},{"id":"b2","text":"Later","act":{"at":3}}]}""")

        // The notification id is the pid as a number, 1001.
        val n = awaitNotification(1001)
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Longer text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("offers", n.channelId)
        // The channel is created from chid and chn when the push arrives.
        assertEquals("Offers", app().getSystemService(NotificationManager::class.java).getNotificationChannel("offers").name)
        // The group gets a summary under the negated group id.
        assertEquals("OBSALIO_GROUP_7", n.group)
        // The summary flag is tested with a bitwise and, since the summary can carry other flags
        // too.
        assertTrue(notifications().getNotification(-7).flags and Notification.FLAG_GROUP_SUMMARY != 0)
        // The app has no icon named "sin" (nor an app icon): the SDK's own one.
        assertEquals(R.drawable.obsalio_white_circle, n.smallIcon.resId)
        // Both buttons appear whatever their act, in the order of ia.
        assertEquals(listOf("Buy", "Later"), n.actions.map { it.title.toString() })
        assertEquals(R.drawable.obsalio_ic_action_transparent, n.actions[0].getIcon().resId)
        // A tap opens the trampoline; a "do nothing" button its silent twin; a swipe broadcasts DISMISS.
        assertEquals("com.obsalio.push.intent.OPEN", n.contentIntentSent().action)
        assertEquals(ObsalioActivityPush::class.java.name, n.contentIntentSent().component!!.className)
        assertEquals(ObsalioActivityPushDoNothing::class.java.name,
            shadowOf(n.actions[1].actionIntent).savedIntent.component!!.className)
        assertEquals("com.obsalio.push.intent.DISMISS", shadowOf(n.deleteIntent).savedIntent.action)
    }

    @Test
    fun bigPicturePushShowsItsPictureAndThumbnail() {
        receive("""{"pt":1,"pid":"1002","ps":{"id":1,"ctext":"Look","bpp":"$IMAGE","tnl":"$IMAGE"}}""")

        val n = awaitNotification(1002)
        assertEquals("android.app.Notification\$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNotNull(n.getLargeIcon())
        // Without a sound or vibration the push goes to the silent channel.
        assertEquals("com.obsalio.sdxsilent", n.channelId)
    }

    @Test
    fun bigPictureThatCannotBeLoadedIsShownAsText() {
        // Nothing listens on port 1 of the loopback address, so the download fails and the style
        // falls back.
        receive("""{"pt":1,"pid":"1003","ps":{"id":1,"ctext":"Look","bpp":"http://127.0.0.1:1/missing.png"}}""")

        val n = awaitNotification(1003)
        assertEquals("android.app.Notification\$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun sliderPushShowsItsFirstSlide() {
        receive("""{"pt":1,"pid":"1004","ps":{"id":2,"ctitle":"Slides","ctext":"Swipe","crsl":${items("One", "Two")}}}""")

        val view = awaitNotification(1004).bigContentView.drawn()
        // The first slide shows the push's own ctitle and ctext, not the item's, with the first
        // item's image.
        assertEquals("Slides", view.text(R.id.tvTitle))
        assertEquals("Swipe", view.text(R.id.tvContent))
        assertNotNull(view.findViewById<ImageView>(R.id.ivImage).drawable)
    }

    @Test
    fun sliderAndCarouselWithoutItemsPostNothing() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler catches exceptions on any thread, including the SDK's workers. The
        // old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            receive("""{"pt":1,"pid":"1008","ps":{"id":2,"ctext":"Swipe","crsl":[]}}""")
            receive("""{"pt":1,"pid":"1009","ps":{"id":3,"ctext":"Pick","crsl":[]}}""")
            // Half a second of real time, then idle, gives background work the chance to fail
            // before the checks.
            Thread.sleep(500)
            idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        assertEquals(emptyList<Throwable>(), uncaught)
        // Neither pid has a notification, so an empty crsl posts nothing rather than throwing.
        assertNull(notifications().getNotification(1008))
        assertNull(notifications().getNotification(1009))
    }

    @Test
    fun carouselPushShowsTheCurrentAndNextItemAndNavigates() {
        receive("""{"pt":1,"pid":"1005","ps":{"id":3,"ctext":"Pick","crsl":${items("A", "B", "C")}}}""")

        var view = awaitNotification(1005).bigContentView.drawn()
        assertEquals("A", view.text(R.id.tvTitleCurrent))
        assertEquals("B", view.text(R.id.tvTitleNext))
        assertNotNull(view.findViewById<ImageView>(R.id.ivImageCurrent).drawable)

        // Next, then back twice: past the first item it wraps to the last.
        for (expected in listOf("B", "A", "C")) {
            // Only the first step clicks next. B, A and C come from next, prev and prev.
            view.findViewById<View>(if (expected == "B") R.id.ivNext else R.id.ivPrev).performClick()
            // Each click posts the notification again and leaves the old view stale, so the view
            // is redrawn once it shows the expected item.
            view = awaitNotification(1005) { it.bigContentView.drawn().text(R.id.tvTitleCurrent) == expected }
                .bigContentView.drawn()
        }
        // From C, the next item wraps forward to A.
        assertEquals("A", view.text(R.id.tvTitleNext))
    }

    @Test
    fun productDiscoveryPushShowsThumbnailsAndSelectsOne() {
        receive("""{"pt":1,"pid":"1006","ps":{"id":4,"ctext":"Shop","crsl":${items("Hat", "Bag", "Cap")}}}""")

        val view = awaitNotification(1006).bigContentView.drawn()
        val thumbs = view.findViewById<GridLayout>(R.id.glThumps)
        // There is one thumbnail per item, and the first item, Hat, is shown with its button text.
        assertEquals(3, thumbs.childCount)
        assertEquals("Hat", view.text(R.id.tvTitle))
        assertEquals("Buy Hat", view.text(R.id.tvBuy))

        // A thumbnail's tap (ITEM) makes its item the shown one.
        thumbs.getChildAt(2).findViewById<View>(R.id.ivItemImage).performClick()
        // Tapping thumbnail index 2 makes Cap the shown item.
        awaitNotification(1006) { it.bigContentView.drawn().text(R.id.tvTitle) == "Cap" }
    }

    @Test
    fun bannerPushIsBuiltByItsWorker() {
        receive("""{"pt":1,"pid":"1007","ps":{"id":5,"ctext":"Sale","tv":"Big sale","tc":"#FF0000","bgi":"$IMAGE"}}""")

        // The banner is in the collapsed contentView, not a big view, and tv rather than ctext
        // fills its text.
        val view = awaitNotification(1007).contentView.drawn()
        assertEquals("Big sale", view.text(R.id.tvBanner))
        assertNotNull(view.findViewById<ImageView>(R.id.ivBanner).drawable)
    }
}
