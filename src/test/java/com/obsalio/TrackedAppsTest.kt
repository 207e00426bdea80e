/*
 * Checks that the tracked-app list from the session config is compared with the installed packages
 * and sent to the backend. One package is installed through the package manager shadow before
 * init. The first activity then opens the session that brings the list.
 */
package com.obsalio

import android.app.Activity
import android.content.pm.PackageInfo
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The session's app config lists apps to track ("atl"); NMApptrackerWorker (WorkManager)
 * checks which are installed and sends them to /device/updateTrackInfo.
 */
@RunWith(RobolectricTestRunner::class)
class TrackedAppsTest {

    @Test
    fun trackedAppsFromTheSessionConfigAreCheckedAndSent() {
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = "com.example.partnerapp" })
        initSdk()

        Robolectric.buildActivity(Activity::class.java).setup()

        awaitRequests("/device/updateTrackInfo")
        val apps = backend.trackedApps().map { it.asJsonObject }
        // The order follows the config list. The installed package reports s true and the other
        // false, and i holds the strings 1 and 2 in that same order.
        assertEquals(listOf("com.example.partnerapp", "com.example.otherapp"), apps.map { it.get("v").asString })
        assertEquals(listOf(true, false), apps.map { it.get("s").asBoolean })
        assertEquals(listOf("1", "2"), apps.map { it.get("i").asString })
    }
}
