/*
 * Connects the SDK's stored config and state to whichever provider component is registered on
 * Obsalio at the moment of each call. Each public method looks up that component and returns early
 * when it is absent. Otherwise it hands the component the geofence list, the logger and one shared
 * callback object. The provider reports back through that callback, which sends location and
 * geofence events, stores the last coordinates, updates the set of geofences the device is inside
 * and reports failures. performOperations runs its gate check first, and its non-null assertion
 * relies on that check.
 */
package com.obsalio.location

import android.content.Context
import android.content.Intent
import android.location.Location
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.NMMainModule
import com.obsalio.NMProviderComponent
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogger
import com.obsalio.core.NMSDKModule
import com.obsalio.core.ObsalioExecutor
import com.obsalio.core.StateManager
import com.obsalio.core.log.NMLogEventThrottle
import com.obsalio.core.network.RequestSender
import com.obsalio.core.util.NMPermissionUtil

/**
 * Delegates geofence and location operations to the registered provider component
 * and turns their results into events and stored state.
 */
class NMLocationManager {

    private val context: Context = NMMainModule.context

    private val stateManager: StateManager = NMSDKModule.stateManager
    private val requestSender: RequestSender = NMSDKModule.requestSender
    private val obsalioExecutor: ObsalioExecutor = NMSDKModule.obsalioExecutor
    private val logger: ObsalioLogger = NMSDKModule.logger

    /**
     * One callback is shared by all provider calls. Its inside and outside methods read and write
     * the StateManager's geofence-inside set, so state written during one provider call is visible
     * to the next.
     */
    private val locationOperationResult: LocationOperationResult = object : LocationOperationResult {

        override fun prepareLocationEvent(location: Location?) {
            // Location events are dropped silently unless location history is enabled in the app
            // config, and a null location is also skipped.
            if (stateManager.getAppConfig().isLocationHistoryEnabled && location != null) {
                logger.d("Send location event.\n$location")
                requestSender.sendRequestEvent(EventLocation(location))
            }
        }

        // Enter and exit map to the two EventGeofence factories. Any other value is only logged,
        // and nothing is sent.
        override fun prepareGeofenceEvent(geofenceId: String, geofenceEventType: GeofenceEventType) {
            if (geofenceEventType == GeofenceEventType.ENTER) {
                requestSender.sendRequestGeofenceEvent(EventGeofence.instanceForEnter(geofenceId))
            } else if (geofenceEventType == GeofenceEventType.EXIT) {
                requestSender.sendRequestGeofenceEvent(EventGeofence.instanceForExit(geofenceId))
            } else {
                logger.d("Invalid geofenceEventType was captured")
            }
        }

        override fun onLocationShouldBeSet(location: Location?) {
            if (location != null) {
                logger.i("Last location was set.")
                // Stored as one "latitude,longitude" string; for example, latitude 52.5 and
                // longitude 13.4 become "52.5,13.4".
                stateManager.setLastGeoLocation("${location.latitude},${location.longitude}")
            } else {
                logger.i("Last location could not be set. Reason :: Location was null")
            }
        }

        override fun onFailure(error: String, scope: String?) {
            logger.e(error)
            // Without a scope the error is only logged. With a scope it is also reported with a
            // daily throttle. The source is geofenceHMS when the registered provider's name
            // matches the checked value, and geofenceGMS otherwise, including when no provider is
            // registered.
            if (scope != null) {
                val source = if (Obsalio.nmProviderComponent?.provider == "huawei") "geofenceHMS" else "geofenceGMS"
                NMSDKModule.logEventReporter
                    .report(source, error, scope, NMLogEventThrottle.DAILY)
            }
        }

        override fun isGeofenceInside(geofenceId: String): Boolean {
            return stateManager.isGeofenceInside(geofenceId)
        }

        override fun markGeofenceInside(geofenceId: String) {
            stateManager.addGeofenceInsideId(geofenceId)
        }

        override fun markGeofenceOutside(geofenceId: String) {
            stateManager.removeGeofenceInsideId(geofenceId)
        }
    }

    /**
     * When the gate fails, nothing runs now; only the missing-provider case leaves a flag behind
     * for later.
     */
    fun performOperations() {
        if (canPerformLocationOperations().not()) return
        Obsalio.nmProviderComponent!!.performLocationOperations(
                stateManager.getAppConfig().geofences,
                logger,
                locationOperationResult
        )
    }

    /**
     * Requires a non-empty geofence list, a registered provider component
     * and location permission.
     */
    fun canPerformLocationOperations(): Boolean {
        if (stateManager.getAppConfig().geofences.isEmpty()) {
            logger.d("Geofence list is empty.")
            return false
        }

        if (Obsalio.nmProviderComponent === null) {
            logger.d("Obsalio Provider component not found!!")

            // Only the missing-provider case sets this executor flag. An empty geofence list or a
            // missing permission returns false without setting it.
            obsalioExecutor.setShouldPerformLocationOperationsWhenProviderRegistered(true)
            return false
        }

        if (!NMPermissionUtil.hasLocationAccess(context)) {
            logger.d("Location access permission is not granted!!")
            return false
        }

        return true
    }

    /**
     * Unlike performOperations, this skips the geofence-list and permission checks and needs only
     * a registered provider.
     */
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int) {
        val provider: NMProviderComponent? = Obsalio.nmProviderComponent
        if (provider === null) {
            logger.e("Obsalio Provider component not found!! -setActiveGeofenceLimit() was failed")
            return
        }

        provider.setActiveGeofenceLimit(
                activeGeofenceLimit,
                logger,
                locationOperationResult
        )
    }

    /**
     * Hands over the raw transition intent together with the geofence list read from the app
     * config at this moment. Like setActiveGeofenceLimit, it checks only for a provider and not
     * for permission.
     */
    fun handleGeofenceTransition(intent: Intent) {
        val provider = Obsalio.nmProviderComponent
        if (provider === null) {
            logger.e("Obsalio Provider component not found!! -handleGeofenceTransition() was failed")
            return
        }

        provider.handleGeofenceTransition(
                intent,
                stateManager.getAppConfig().geofences,
                logger,
                locationOperationResult
        )
    }

    fun retrieveLastLocationAndSave() {
        val provider = Obsalio.nmProviderComponent

        val hasLocationAccess = NMPermissionUtil.hasLocationAccess(context)

        // Unlike the other provider calls, a missing provider or missing location permission
        // returns here silently, with no log line.
        if (hasLocationAccess.not() || provider === null) return

        provider.retrieveLastLocationAndSave(locationOperationResult)
    }

}
