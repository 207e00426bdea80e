/*
 * Builds a geofence transition event for sending. Callers use one of the two factory methods,
 * because the constructor is private. The factories set the type field to 0 for an entry or 1 for
 * an exit. The Gson-exposed id and type fields carry the payload.
 */
package com.obsalio.location

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

class EventGeofence private constructor(id: String?, type: Int?) : ObsalioEvent() {

    companion object {
        private const val EVENT_CODE = "n:gu"
        private const val TYPE_ENTERED = 0
        private const val TYPE_EXITED = 1

        @JvmStatic
        fun instanceForEnter(id: String): EventGeofence {
            return EventGeofence(id, TYPE_ENTERED)
        }

        @JvmStatic
        fun instanceForExit(id: String): EventGeofence {
            return EventGeofence(id, TYPE_EXITED)
        }
    }

    @Expose
    @SerializedName("ea")
    private val id: String? = id

    @Expose
    @SerializedName("fy")
    private val type: Int? = type

    override fun eventCode(): String {
        return EVENT_CODE
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class GeofenceEventType

}
