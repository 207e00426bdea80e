/*
 * High-priority request to /event/fire that wraps the single given event in a one-element list
 * under key "events".
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

class RequestPushReceiveEvent(event: ObsalioEvent) : RequestBase(PRIORITY_HIGH, true) {

    @SerializedName("events")
    @Expose
    val events: List<ObsalioEvent> = listOf(event)

    override fun path(): String {
        return "/event/fire"
    }
}
