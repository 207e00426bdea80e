/*
 * Request that POSTs the client's current remote config version to "/remote-config/get" and has
 * the reply parsed as ResponseRemoteConfig.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

/**
 * The version goes into the request body under the JSON key "rcv".
 */
internal class RequestRemoteConfig(
    @Expose
    @SerializedName("rcv")
    private val remoteConfigVersion: String
) : RequestBase(3) {
    override fun path(): String {
        return "/remote-config/get"
    }

    override fun getHttpMethod(): Int {
        return METHOD_POST
    }

    override fun getResponseClass(): Class<out ResponseBase> {
        return ResponseRemoteConfig::class.java
    }
}
