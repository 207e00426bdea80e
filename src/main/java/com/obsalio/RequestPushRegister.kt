/*
 * High-priority request to /push/register sending the token under key "token"; @field: targets the
 * backing field that Gson reads.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

internal class RequestPushRegister(@field:SerializedName("token") @field:Expose
                                   private val token: String) : RequestBase(PRIORITY_HIGH, true) {

    override fun path(): String {
        return "/push/register"
    }
}
