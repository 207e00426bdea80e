/*
 * Identify reply filled by Gson; userId is set only by deserialization, and segments stays an
 * empty list when the reply omits it.
 */
package com.obsalio.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioSegment
import com.obsalio.core.network.ResponseBase

class ResponseUserIdentify : ResponseBase() {

    @SerializedName("uid")
    @Expose
    var userId: String? = null
        private set

    @SerializedName("segments")
    @Expose
    val segments: List<ObsalioSegment> = emptyList()
}
