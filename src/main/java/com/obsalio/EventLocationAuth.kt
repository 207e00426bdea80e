/*
 * Defines an internal event that reports a location permission status under the Gson key "fe". At
 * compile time the status is limited to the five constants below.
 */
package com.obsalio

import androidx.annotation.IntDef

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Internal event.
 */
internal class EventLocationAuth(
    @SerializedName("fe")
    @Expose(serialize = true) @LocationPermissionStatus private val status: Int?
) : ObsalioEvent() {

    override fun eventCode(): String = EVENT_CODE

    companion object {
        private const val EVENT_CODE = "n:la"

        /**
         * The status values run from 0 through 4, and a new status must also be added to the
         * IntDef list.
         */
        const val NOT_DETERMINED = 0

        const val RESTRICTED = 1

        const val DENIED = 2

        const val ALWAYS = 3

        const val WHEN_IN_USE = 4
    }

    /**
     * Allowed values of the location permission status.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(NOT_DETERMINED, RESTRICTED, DENIED, ALWAYS, WHEN_IN_USE)
    annotation class LocationPermissionStatus
}
