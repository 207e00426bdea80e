/*
 * Wraps one event in a single-element list, exposed to Gson as "events", for a request to the same
 * "/event/fire" path that geofence events use.
 */
package com.obsalio.push

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent
import com.obsalio.core.network.RequestBase

class RequestPushDismissEvent(event: ObsalioEvent) : RequestBase() {

    @Expose
    @SerializedName("events")
    val events: List<ObsalioEvent> = listOf(event)

    override fun path(): String {
        return "/event/fire"
    }

}
