/*
 * Gson-mapped identify response: 'uid' gives the user id, and segments keeps its empty-list
 * default when the key is absent.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseUserIdentify : ResponseBase() {
    @SerializedName("uid")
    @Expose
    var userId: String? = null
        private set
    @SerializedName("segments")
    @Expose
    val segments: List<ObsalioSegment> = emptyList()
}
