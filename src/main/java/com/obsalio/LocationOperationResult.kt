/*
 * Callback contract for location work: it receives failures and location or geofence events to
 * prepare, and keeps per-geofence inside or outside state that can be marked and queried.
 */
package com.obsalio

import android.location.Location

interface LocationOperationResult {

    fun onFailure(error: String, scope: String?)

    fun prepareLocationEvent(location: Location?)

    fun onLocationShouldBeSet(location: Location?)

    fun prepareGeofenceEvent(geofenceId: String, geofenceEventType: GeofenceEventType)

    // region Geofence Inside / Outside
    fun markGeofenceInside(geofenceId: String)

    fun markGeofenceOutside(geofenceId: String)

    fun isGeofenceInside(geofenceId: String): Boolean
    // endregion
}
