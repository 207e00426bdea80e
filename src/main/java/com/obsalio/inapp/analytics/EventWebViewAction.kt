/*
 * Analytics event carrying a free-form JSON payload together with a push instance id. Because data
 * is transient, Gson serializes only piid. The write hooks then merge data into that serialized
 * object, and afterRead takes the stored object back as data.
 */
package com.obsalio.inapp.analytics

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent
import com.obsalio.ObsalioJsonUtil
import com.obsalio.ObsalioPrivateEvent

class EventWebViewAction(
    @field:Transient private var data: JsonObject?,
    @field:Expose @SerializedName("piid") private val pushInstanceId: String?
) : ObsalioEvent() {

    companion object {
        private const val EVENT_CODE = "n:rpa"
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }

    override fun beforeWriteToNetwork(
        gson: Gson,
        serialize: JsonElement,
        privateEventInfoList: List<ObsalioPrivateEvent>?
    ) {
        super.beforeWriteToNetwork(gson, serialize, privateEventInfoList)
        // Only the network path drops klazz. Because the key is removed from data itself, any
        // later storage write no longer contains it either.
        if (data != null && data!!.has("klazz")) {
            data!!.remove("klazz")
        }
        ObsalioJsonUtil.mergeJsonObjects(data, serialize.asJsonObject)
    }

    override fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {
        super.beforeWriteToStorage(gson, serialize)
        ObsalioJsonUtil.mergeJsonObjects(data, serialize.asJsonObject)
    }

    override fun afterRead(gson: Gson, deserialize: JsonElement) {
        super.afterRead(gson, deserialize)
        // The whole stored object, piid included, becomes data, so the next write merges all of it
        // back in.
        data = deserialize.asJsonObject
    }
}
