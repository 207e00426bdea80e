package com.obsalio.push.action

import com.google.gson.JsonObject

/**
 * Send Event Action
 *     "event": eventData
 */
class ObsalioActionSendEvent(jsonObject: JsonObject) : ObsalioAction(jsonObject) {
    /**
     * eventData is null when "event" is missing. A non-object value makes construction throw.
     */
    companion object {
        private const val EVENT_DATA = "event"
    }

    /**
     * Event JSON Data
     */
    val eventData: JsonObject? = jsonObject.getAsJsonObject(EVENT_DATA)
}
