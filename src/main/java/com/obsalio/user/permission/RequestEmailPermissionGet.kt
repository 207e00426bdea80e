/*
 * Request for the email permission path; its reply maps to ResponsePermission.
 */
package com.obsalio.user.permission

import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestEmailPermissionGet : RequestBase() {

    override fun path(): String = "/user/getEmailPermission"

    /**
     * Same reply class as the SMS and WhatsApp requests, so all three share one allowed flag.
     */
    override fun getResponseClass(): Class<out ResponseBase> = ResponsePermission::class.java
}
