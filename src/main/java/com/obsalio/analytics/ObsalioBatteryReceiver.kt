/*
 * Reports the battery level as an event when the system broadcasts a low-battery warning. Other
 * actions are ignored, and nothing runs until NMMainModule has a context.
 */
package com.obsalio.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.obsalio.NMMainModule
import com.obsalio.Obsalio
import com.obsalio.events.ObsalioEventBatteryLevel

import kotlin.math.roundToInt

class ObsalioBatteryReceiver : BroadcastReceiver() {

    private fun onReceived(context: Context?, intent: Intent?) {
        if (context == null || intent == null)
            return

        // For ACTION_BATTERY_LOW, registering a null receiver returns the current sticky
        // battery-changed intent without registering anything. The level is then computed as level
        // * 100 / scale, for example 7 of 50 giving 14.
        val batteryLevel = when(intent.action) {
            Intent.ACTION_BATTERY_LOW -> {
                // A failed lookup yields null, so no event is sent.
                val batteryStatus: Intent? = try {
                    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                } catch (e: Exception) {
                    null
                }
                batteryStatus?.let { status ->
                    val level: Int = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale: Int = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                    level * 100f / scale
                }
            }
            else -> {
                null
            }
        }

        if (batteryLevel != null)
            // Both the rounding and the send sit inside this try, so a failure in either is
            // dropped instead of escaping onReceive.
            try {
                Obsalio.sendEvent(
                    ObsalioEventBatteryLevel(
                    batteryLevel.roundToInt()
                )
                )
            } catch (e: Exception) {
            }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (NMMainModule.hasContext())
            onReceived(context, intent)
    }
}
