/*
 * Asks for the notification permission three times in one test and follows each answer to the
 * backend and to the listener given to requestNotificationPermission. The listener's answers are
 * gathered in answers. ask waits for the SDK to start its activity and builds it from that intent;
 * setup makes it request the permission. answer replies and checks that the activity finishes.
 */
package com.obsalio

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.obsalio.PushTestSupport.awaitStarted
import com.obsalio.PushTestSupport.nextStarted
import com.obsalio.PushTestSupport.openSession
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app asks for the notification permission through
 * ObsalioActivityPushNotificationPermission; the answer goes to the backend (source system, 0)
 * and to the app's listener. Once the system prompt was answered twice, the app's notification
 * settings open instead.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {

    /**
     * The listener fills this in the order the answers arrive.
     */
    private val answers = mutableListOf<Boolean>()

    /** The app asks; the SDK's activity comes up and asks the system, and the user answers. */
    private fun ask(): ActivityController<ObsalioActivityPushNotificationPermission> {
        Obsalio.requestNotificationPermission { answers += it }
        val intent = awaitStarted(ObsalioActivityPushNotificationPermission::class.java)
        return Robolectric.buildActivity(ObsalioActivityPushNotificationPermission::class.java, intent).setup()
    }

    private fun answer(activity: ObsalioActivityPushNotificationPermission, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun answersReachTheBackendAndTheListenerThenSettingsOpen() {
        initSdk(configuration().addProvider(StubProvider()))
        openSession()

        answer(ask().get(), granted = true)
        awaitRequests("/push/enable", 2)
        assertEquals(0, backend.lastBody("/push/enable").get("src").asInt)

        // The second ask is answered no and goes to /push/disable with the same source.
        answer(ask().get(), granted = false)
        awaitRequests("/push/disable")
        assertEquals(0, backend.lastBody("/push/disable").get("src").asInt)
        assertEquals(listOf(true, false), answers)

        // No prompts left: the settings screen opens; back from it, the system's state is told.
        val settingsVisit = ask()
        // The third ask starts the settings screen as the next activity, not a system prompt.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted()!!.action)
        // Pausing and resuming acts as the return from settings. The listener then gets the
        // system's state, which is enabled here.
        settingsVisit.pause().resume()
        assertEquals(listOf(true, false, true), answers)
    }
}
