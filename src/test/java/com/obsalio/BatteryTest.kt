/*
 * Makes the battery state sticky, then fires BATTERY_LOW and waits for the n:bl event and its
 * level.
 */
package com.obsalio

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The system's BATTERY_LOW reaches ObsalioBatteryReceiver (registered at process start)
 * -> n:bl with the level in percent.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryTest {

    @Test
    fun batteryLowSendsTheLevelInPercent() {
        initSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Sticky, so the level is still there for the receiver after this broadcast: 3 on a scale
        // of 20.
        app().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 20)
        )

        app().sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))

        awaitEvents("n:bl")
        // 3 / 20 × 100 = 15, so the level is sent as a percentage of the scale, not as the raw 3.
        assertEquals(15, backend.events("n:bl").single().get("ec").asInt)
    }
}
