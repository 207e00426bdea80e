/*
 * Sends the device info, serialized under "dvc", as the request that opens a session, at
 * PRIORITY_BLOCK_ALL.
 */
package com.obsalio.core.session

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

/**
 * Starts a session: posts the device's info to /session/init; the response carries the session's
 * app config and the user's segments, and the session id comes back in "ids".
 */
internal class RequestSessionInit(
    @SerializedName("dvc")
    @Expose
    private val deviceInfo: AppDeviceInfo
) : RequestBase(PRIORITY_BLOCK_ALL) {

    override fun path(): String {
        return "/session/init"
    }

    /**
     * The reply is parsed as ResponseSessionInit rather than as the base response type.
     */
    override fun getResponseClass(): Class<out ResponseBase> {
        return ResponseSessionInit::class.java
    }
}
