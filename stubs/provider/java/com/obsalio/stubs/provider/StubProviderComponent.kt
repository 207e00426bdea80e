// Stand-in for the push/location/referrer/ad-id/review services (FCM, HMS, Play services), for the tests and the example.
package com.obsalio.stubs.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.obsalio.AdIdResult
import com.obsalio.GeofenceEventType
import com.obsalio.InstallReferrerResult
import com.obsalio.LocationOperationResult
import com.obsalio.NMLogEventReportListener
import com.obsalio.NMProviderComponent
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult
import java.util.UUID

/**
 * Answers the SDK from what the run sets: a push token, remote messages given as a map of data
 * (an Obsalio message holds "_nm"), geofences kept in a list, a geofence transition put on the
 * intent's extras, a location, referrer values, an ad id. Review requests and kill are recorded.
 */
class StubProviderComponent : NMProviderComponent {

    companion object {
        /** Intent extras handleGeofenceTransition reads: the geofence id and a GeofenceEventType name. */
        const val EXTRA_GEOFENCE_ID = "stub.geofence.id"
        const val EXTRA_GEOFENCE_TRANSITION = "stub.geofence.transition"
    }

    var token: String = "stub-token-" + UUID.randomUUID()
    /** The sender id of the last token request; remote messages come from it. */
    var senderId: String? = null
    val geofences = mutableListOf<ObsalioGeofence>()
    var activeGeofenceLimit: Int? = null
    var location: Location? = null
    var referrer: MutableMap<String?, String>? = null
    var adId: String? = null
    var reviewRequests = 0
    var killed = false

    override val provider: String = "STUB"

    override val marketUrl: String = "market://details?id="

    override fun getDeviceToken(senderId: String?, result: TokenResult) {
        this.senderId = senderId
        // Firebase Messaging yields its token asynchronously; this stub answers at once with token
        // and no error.
        result.onTokenReceived(token, null)
    }

    override fun trackInstallReferrer(context: Context, preUrl: String?, preClickTime: String?, result: InstallReferrerResult) {
        // The Play Install Referrer API answers after connecting to the Play Store; this stub
        // answers at once from referrer.
        result.onInstallReferrerReceived(referrer, if (referrer == null) "No install referrer" else null)
    }

    override fun getAdId(context: Context, result: AdIdResult) {
        result.onAdIdReceived(adId, if (adId == null) "No advertising id" else null)
    }

    override fun getMainServiceVersionNr(): Int = 1

    override fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean =
        (remoteMessage as? Map<*, *>)?.containsKey("_nm") == true

    override fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult) {
        val data = remoteMessage as? Map<*, *>
        if (data == null) {
            result.onRemoteMessageParsed(senderId, null, "Not a remote message: $remoteMessage")
            return
        }
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key.toString(), value?.toString()) }
        result.onRemoteMessageParsed(senderId, bundle, null)
    }

    override fun performLocationOperations(configGeofenceList: List<ObsalioGeofence>, logger: ObsalioLogger,
                                           locationOperationResult: LocationOperationResult) {
        geofences.clear()
        // Play services caps active geofences at 100 per app; this stub keeps any number unless
        // activeGeofenceLimit is set.
        geofences.addAll(configGeofenceList.take(activeGeofenceLimit ?: configGeofenceList.size))
    }

    override fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: ObsalioLogger,
                                        locationOperationResult: LocationOperationResult) {
        this.activeGeofenceLimit = activeGeofenceLimit
    }

    override fun handleGeofenceTransition(intent: Intent?, geofences: List<ObsalioGeofence>, logger: ObsalioLogger,
                                          locationOperationResult: LocationOperationResult) {
        // Play services reads transitions with GeofencingEvent.fromIntent; this stub reads plain
        // string extras instead.
        val id = intent?.getStringExtra(EXTRA_GEOFENCE_ID)
        val transition = intent?.getStringExtra(EXTRA_GEOFENCE_TRANSITION)
        if (id == null || transition == null || geofences.none { it.id == id }) {
            locationOperationResult.onFailure("Geofence transition without a known geofence: $id", null)
            return
        }
        when (GeofenceEventType.valueOf(transition)) {
            GeofenceEventType.ENTER -> if (!locationOperationResult.isGeofenceInside(id)) {
                locationOperationResult.markGeofenceInside(id)
                locationOperationResult.prepareGeofenceEvent(id, GeofenceEventType.ENTER)
            }
            GeofenceEventType.EXIT -> if (locationOperationResult.isGeofenceInside(id)) {
                locationOperationResult.markGeofenceOutside(id)
                locationOperationResult.prepareGeofenceEvent(id, GeofenceEventType.EXIT)
            }
        }
        locationOperationResult.prepareLocationEvent(location)
    }

    override fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult) {
        locationOperationResult.onLocationShouldBeSet(location)
    }

    override fun requestInAppReview(activity: Activity, logger: ObsalioLogger, logEventReportListener: NMLogEventReportListener) {
        // Play In-App Review launches a flow on the activity; this stub only counts the request.
        reviewRequests++
    }

    override fun kill() {
        killed = true
    }
}
