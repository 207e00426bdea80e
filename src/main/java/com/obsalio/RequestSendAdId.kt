/*
 * High-priority request to /device/update sending adId under key "adid", after wrapping it with
 * Optional.fromNullable.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.internal.Optional

class RequestSendAdId(adId: String?) : RequestBase(PRIORITY_HIGH, true) {

    @SerializedName("adid")
    @Expose
    private val adId: Optional<String>? = Optional.fromNullable(adId)

    override fun path(): String {
        return "/device/update"
    }
}
