/*
 * Helpers the push tests share for delivering payloads, recording the app's push callbacks, and
 * finding the notifications and activities that result. message wraps a payload the way
 * handlePushMessage receives it. Recorder turns every callback into a kind:pid string that its
 * await polls for. notifications, awaitNotification, nextStarted and awaitStarted read
 * Robolectric's shadows of the notification manager and the Application. openSession opens a
 * session only while none exists, so later tests in the JVM reuse it.
 */
package com.obsalio

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.callbacks.NMPushActionCallbacks
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the push tests share: push messages as the stand-in provider delivers them (a map of data
 * with the "_nm" payload), the app's push callbacks as a record, the notifications posted, and a
 * session opened once per JVM.
 */
object PushTestSupport {

    /** A 4x4 PNG, loaded by Glide from the URL the push names. */
    const val IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg=="

    /** The remote message of an Obsalio push with this "_nm" payload. */
    fun message(nm: String): Map<String, String> = mapOf("_nm" to nm)

    /** The app's push callbacks as "kind:pid" entries (the push's id, or null for a foreign push). */
    class Recorder : NMPushActionCallbacks {
        // CopyOnWriteArrayList lets callbacks append while the test thread iterates these lists in
        // await and in the assertions.
        val calls = CopyOnWriteArrayList<String>()
        val bundles = CopyOnWriteArrayList<Bundle>()

        // A null bundle is not kept. A missing push object is written as null, as for a map
        // without _nm.
        private fun record(kind: String, bundle: Bundle?, pushObject: ObsalioPushObject?) {
            bundle?.let { bundles += it }
            calls += "$kind:${pushObject?.pushId}"
        }

        override fun onPushRegister(context: Context, senderId: String?, token: String?) {
            // Registration has no bundle or push object, so only the token is recorded.
            calls += "register:$token"
        }
        override fun onPushReceive(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) =
            record("receive", bundle, pushObject)
        override fun onPushDismiss(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) =
            record("dismiss", bundle, pushObject)
        override fun onPushOpen(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) =
            record("open", bundle, pushObject)
        override fun onPushButtonClicked(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?) =
            record("button", bundle, pushObject)
        override fun onCarouselObjectSelected(context: Context, bundle: Bundle, pushObject: ObsalioPushObject?,
                                              itemPosition: Int, carouselObject: ObsalioCarouselObject?) {
            // A carousel pick also records the item position and the chosen object's id after the
            // pid.
            calls += "carousel:${pushObject?.pushId}:$itemPosition:${carouselObject?.id}"
        }

        // The failure message lists every call recorded so far, which shows what arrived instead.
        fun await(call: String) = await("app callback $call (got $calls)") { call in calls }
    }

    fun notifications(): ShadowNotificationManager =
        shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    fun awaitNotification(id: Int, condition: (Notification) -> Boolean = { true }): Notification {
        // Waits until a notification with this id is posted and passes the condition. A missing
        // one counts as not there yet.
        await("notification $id") { notifications().getNotification(id)?.let(condition) == true }
        // Read again after the wait, so the caller gets the notification as it stands now.
        return notifications().getNotification(id)
    }

    /** The intent a notification's PendingIntent holds, as the system would deliver it on a tap. */
    fun Notification.contentIntentSent(): Intent = shadowOf(contentIntent).savedIntent

    /** The next activity the SDK started in this test's app, or null. */
    fun nextStarted(): Intent? = shadowOf(app()).nextStartedActivity

    fun awaitStarted(what: Class<*>): Intent {
        var intent: Intent? = null
        await("${what.simpleName} started") {
            // Pulls started intents until one names the wanted class. The intents before it are
            // taken off the queue, so later nextStarted calls don't see them.
            intent = generateSequence { nextStarted() }.firstOrNull { it.component?.className == what.name }
            intent != null
        }
        // Non-null here, because await returns only once the lambda has set it.
        return intent!!
    }

    /**
     * The app comes to the front once per JVM: its first activity opens the session (only the
     * first test's app carries the SDK's lifecycle callbacks, as androidx.startup runs once per
     * process), and it stays in front for the later tests of the class.
     */
    fun openSession() {
        // sessionId reads the state manager each time, so this holds only until a session has been
        // stored.
        if (SdkTestSupport.sessionId == null) {
            Robolectric.buildActivity(Activity::class.java).setup()
            await("session") { SdkTestSupport.sessionId != null }
        }
    }
}
