/*
 * Wraps one ObsalioEvent in a single-element list for the request body, at normal priority;
 * RequestSender enqueues one of these for every event, logs included.
 */
package com.obsalio.core.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * Posts one event to /event/fire under "events". Storable, so an event made while offline is kept
 * and sent after a restart.
 */
internal class RequestEvent(event: ObsalioEvent) : RequestBase(PRIORITY_NORMAL, true) {

    @SerializedName("events")
    @Expose
    val events: List<ObsalioEvent> = listOf(event)

    override fun path(): String {
        return "/event/fire"
    }
}
