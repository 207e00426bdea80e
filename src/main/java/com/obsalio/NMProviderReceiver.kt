/*
 * Reruns the SDK's location operations when a broadcast arrives while the network location
 * provider is enabled. It does nothing while NMMainModule reports no context.
 */
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

import com.obsalio.core.NMSDKModule

class NMProviderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (!NMMainModule.hasContext()) return

        onReceived(context)
    }

    private fun onReceived(context: Context?) {
        // A broadcast received while the provider is still off is ignored.
        if (!isNetworkProviderEnabled(context)) return

        NMSDKModule.logger.d("Network provider is enabled again!")

        NMSDKModule.locationManager.performOperations()
    }

    private fun isNetworkProviderEnabled(context: Context?): Boolean {
        // A null context, or a service that is not a LocationManager, yields false, so no
        // operations run.
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
