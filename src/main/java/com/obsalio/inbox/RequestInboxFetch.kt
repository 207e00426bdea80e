/*
 * Describes the inbox fetch request, whose reply is parsed as ResponseInboxFetch. Because the
 * filter is transient, its JSON object is merged with the serialized request in both the network
 * and storage write hooks, after the base hook has run. afterRead then rebuilds the filter from
 * the stored object.
 */
package com.obsalio.inbox

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.obsalio.ObsalioInboxFilter
import com.obsalio.ObsalioJsonUtil
import com.obsalio.ObsalioPrivateEvent
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestInboxFetch(
    @Transient
    private var filter: ObsalioInboxFilter
) : RequestBase() {

    override fun path(): String = "/inbox/fetch"

    override fun getResponseClass(): Class<out ResponseBase> =
        ResponseInboxFetch::class.java

    override fun beforeWriteToNetwork(
        gson: Gson,
        serialize: JsonElement,
        privateEventInfoList: List<ObsalioPrivateEvent>?
    ) {
        super.beforeWriteToNetwork(gson, serialize, privateEventInfoList)
        // Both write paths merge the filter the same way, so a request restored from storage
        // carries the same filter fields as one sent directly.
        ObsalioJsonUtil.mergeJsonObjects(gson.toJsonTree(filter).asJsonObject, serialize.asJsonObject)
    }

    override fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {
        super.beforeWriteToStorage(gson, serialize)
        ObsalioJsonUtil.mergeJsonObjects(gson.toJsonTree(filter).asJsonObject, serialize.asJsonObject)
    }

    override fun afterRead(gson: Gson, deserialize: JsonElement) {
        super.afterRead(gson, deserialize)
        filter = gson.fromJson(deserialize, ObsalioInboxFilter::class.java)
    }

}
