/*
 * Request for the WhatsApp permission path; like the email and SMS requests, its reply maps to
 * ResponsePermission.
 */
package com.obsalio.user.permission

import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestWhatsAppPermissionGet : RequestBase() {

    override fun path(): String = "/user/getWhatsAppPermission"

    override fun getResponseClass(): Class<out ResponseBase> = ResponsePermission::class.java
}
