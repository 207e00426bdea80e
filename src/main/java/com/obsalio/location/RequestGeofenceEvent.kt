/*
 * Wraps one event in a single-element list, exposed to Gson as "events", for a request to the
 * "/event/fire" path.
 */
package com.obsalio.location

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent
import com.obsalio.core.network.RequestBase

class RequestGeofenceEvent(event: ObsalioEvent) : RequestBase() {

    @Expose
    @SerializedName("events")
    val events: List<ObsalioEvent> = listOf(event)

    override fun path(): String {
        return "/event/fire"
    }

}
