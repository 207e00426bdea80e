/*
 * Declares the WhatsApp permission endpoint, answered with the same ResponsePermission type as the
 * SMS request.
 */
package com.obsalio

internal class RequestWhatsAppPermissionGet : RequestBase() {
    override fun path(): String = "/user/getWhatsAppPermission"
    override val responseClass: Class<out ResponseBase> = ResponsePermission::class.java
}
