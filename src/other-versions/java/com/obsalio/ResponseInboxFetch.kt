/*
 * Gson-mapped inbox page: 'msgs' fills the push object list, while 'cnts' counts and 'prms' paging
 * parameters stay as untyped JsonObject trees; missing keys leave those fields null.
 */
package com.obsalio

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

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
