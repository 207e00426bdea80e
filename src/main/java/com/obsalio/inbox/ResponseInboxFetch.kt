/*
 * Holds the inbox fetch reply: messages under "msgs", plus counts and paging parameters as raw
 * JSON objects, each null when absent and with a private setter.
 */
package com.obsalio.inbox

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioPushObject
import com.obsalio.core.network.ResponseBase

internal class ResponseInboxFetch : ResponseBase() {
    @SerializedName("msgs")
    @Expose
    var pushObjects: List<ObsalioPushObject>? = null
        private set
    @SerializedName("cnts")
    @Expose
    var counts: JsonObject? = null
        private set
    @SerializedName("prms")
    @Expose
    var pagingParams: JsonObject? = null
        private set
}
