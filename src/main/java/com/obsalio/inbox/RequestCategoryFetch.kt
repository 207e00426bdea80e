/*
 * Describes the inbox category count request, whose reply is parsed as ResponseCategoryFetch. The
 * filter field is marked transient, so it is not serialized directly. Instead, its own JSON object
 * is merged with the serialized request in both the network write hook and the storage write hook,
 * each time after the base hook has run.
 */
package com.obsalio.inbox

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.obsalio.ObsalioCategoryFilter
import com.obsalio.ObsalioJsonUtil
import com.obsalio.ObsalioPrivateEvent
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestCategoryFetch(
    @Transient
    private var filter: ObsalioCategoryFilter
) : RequestBase() {

    override fun path(): String = "/inbox/categoryCount"

    override fun getResponseClass(): Class<out ResponseBase> =
        ResponseCategoryFetch::class.java

    override fun beforeWriteToNetwork(
        gson: Gson,
        serialize: JsonElement,
        privateEventInfoList: List<ObsalioPrivateEvent>?
    ) {
        super.beforeWriteToNetwork(gson, serialize, privateEventInfoList)
        ObsalioJsonUtil.mergeJsonObjects(gson.toJsonTree(filter).asJsonObject, serialize.asJsonObject)
    }

    override fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {
        super.beforeWriteToStorage(gson, serialize)
        ObsalioJsonUtil.mergeJsonObjects(gson.toJsonTree(filter).asJsonObject, serialize.asJsonObject)
    }

    override fun afterRead(gson: Gson, deserialize: JsonElement) {
        super.afterRead(gson, deserialize)
        // Reads the filter back from the entire stored object, which is the same object the filter
        // was merged into when it was written.
        filter = gson.fromJson(deserialize, ObsalioCategoryFilter::class.java)
    }

}
