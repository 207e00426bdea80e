/*
 * Declares what a platform services provider must supply: device token, install referrer,
 * advertising ID, remote-message handling, geofencing, last location, in-app review and shutdown.
 * Most methods return Unit and hand results to a callback object, so callers get outcomes through
 * those callbacks.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent

interface NMProviderComponent {

    val provider: String

    val marketUrl: String

    fun getDeviceToken(senderId: String?, result: TokenResult)

    fun trackInstallReferrer(context: Context, preUrl: String?, preClickTime: String?, result: InstallReferrerResult)

    fun getAdId(context: Context, result: AdIdResult)

    fun getMainServiceVersionNr(): Int

    /**
     * Takes Any? so callers can pass a message without a provider-specific type.
     */
    fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean

    fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult)

    fun performLocationOperations(configGeofenceList: List<ObsalioGeofence>, logger: ObsalioLogger,
                                  locationOperationResult: LocationOperationResult)

    /**
     * Shares the LocationOperationResult callback style with the other geofence and location
     * methods.
     */
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: ObsalioLogger,
                               locationOperationResult: LocationOperationResult)

    fun handleGeofenceTransition(intent: Intent?, geofences: List<ObsalioGeofence>, logger: ObsalioLogger,
                                 locationOperationResult: LocationOperationResult)

    fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult)

    fun requestInAppReview(activity: Activity, logger: ObsalioLogger , logEventReportListener: NMLogEventReportListener)

    fun kill()
}
