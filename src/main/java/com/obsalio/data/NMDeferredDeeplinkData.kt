/*
 * Holds deferred deep link data read by Gson: the action as raw JSON plus optional string
 * attributes, either absent as null.
 */
package com.obsalio.data

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

public data class NMDeferredDeeplinkData(
    @SerializedName("dda")
    @Expose
    public val action: JsonObject?,
    @SerializedName("atts")
    @Expose
    public val attributes: Map<String, String>? = null,
)
