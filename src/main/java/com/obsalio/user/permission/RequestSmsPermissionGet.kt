/*
 * Request for the SMS permission path, mapping its reply to the shared ResponsePermission with its
 * single allowed flag.
 */
package com.obsalio.user.permission

import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestSmsPermissionGet : RequestBase() {

    override fun path(): String = "/user/getSmsPermission"

    override fun getResponseClass(): Class<out ResponseBase> = ResponsePermission::class.java
}
