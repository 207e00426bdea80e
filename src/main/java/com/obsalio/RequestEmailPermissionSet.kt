/*
 * High-priority request to /user/setEmailPermission that carries the allowed flag under key
 * "allowed". It is answered with a plain ResponseBase and sent with the base class's default HTTP
 * method.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestEmailPermissionSet(
    @SerializedName("allowed")
    @Expose
    var isAllowed: Boolean) : RequestBase(PRIORITY_HIGH, true) {

    override fun path(): String {
        return "/user/setEmailPermission"
    }

    override fun getResponseClass(): Class<out ResponseBase>? {
        return ResponseBase::class.java
    }
}
