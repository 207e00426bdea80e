package com.obsalio.events.media

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obsalio.ObsalioEvent
import com.obsalio.ObsalioJsonUtil
import com.obsalio.ObsalioPrivateEvent

/**
 * Base event class for media content events.
 * This class also provides the content merging strategies.
 */
abstract class ObsalioEventContent(content: ObsalioContent) : ObsalioEvent() {
    /**
     * Kept out of the event's own serialization. Content is serialized separately and merged into
     * the event JSON below.
     */
    @Transient
    protected var content: ObsalioContent = content

    override fun beforeWriteToNetwork(gson: Gson, serialize: JsonElement, privateEventInfoList: List<ObsalioPrivateEvent>?) {
        super.beforeWriteToNetwork(gson, serialize, privateEventInfoList)
        // Content is serialized on its own and combined with the event's serialized object before
        // it goes to the network.
        val contentObject = gson.toJsonTree(content).asJsonObject
        ObsalioJsonUtil.mergeJsonObjects(contentObject, serialize.asJsonObject)
    }

    override fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {
        super.beforeWriteToStorage(gson, serialize)
        // The same merge is done for storage, so afterRead can rebuild content from the stored
        // object.
        val contentObject = gson.toJsonTree(content).asJsonObject
        ObsalioJsonUtil.mergeJsonObjects(contentObject, serialize.asJsonObject)
    }

    override fun afterRead(gson: Gson, deserialize: JsonElement) {
        super.afterRead(gson, deserialize)
        // Gson ignores keys with no matching ObsalioContent field, so the event's own keys do not
        // disturb this read.
        content = gson.fromJson(deserialize, ObsalioContent::class.java)
    }
}
