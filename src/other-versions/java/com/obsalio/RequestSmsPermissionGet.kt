/*
 * Declares the SMS permission endpoint and ResponsePermission as its response type.
 */
package com.obsalio

internal class RequestSmsPermissionGet : RequestBase() {
    override fun path(): String = "/user/getSmsPermission"
    override val responseClass: Class<out ResponseBase> = ResponsePermission::class.java
}
