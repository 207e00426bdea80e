/*
 * Relays geofence broadcasts to the SDK location manager, which reads the transition from the
 * intent.
 */
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obsalio.core.NMSDKModule

class ObsalioGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts that arrive while NMMainModule has no context are dropped, not queued.
        if (NMMainModule.hasContext()) {
            onReceived(intent)
        }
    }

    private fun onReceived(intent: Intent?){
        intent?.let { NMSDKModule.locationManager.handleGeofenceTransition(it) }
    }

}
