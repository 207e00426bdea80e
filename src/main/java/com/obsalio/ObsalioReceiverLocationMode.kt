/*
 * Reacts to every broadcast it receives, whatever the intent holds, by logging and asking the SDK
 * location manager to perform its operations.
 */
package com.obsalio

import com.obsalio.core.NMSDKModule
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ObsalioReceiverLocationMode : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts that arrive before a context exists are dropped, not queued.
        if (NMMainModule.hasContext()) {
            onReceived()
        }
    }

    private fun onReceived() {
        NMSDKModule.logger.d("Location mode changed.\nObsalio will perform location operations.")
        NMSDKModule.locationManager.performOperations()
    }
}
