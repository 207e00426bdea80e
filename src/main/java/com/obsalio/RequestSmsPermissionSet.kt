/*
 * Request body sending isAllowed under the JSON key "allowed" to /user/setSmsPermission at
 * PRIORITY_HIGH, with the reply parsed only as a plain ResponseBase.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase

internal class RequestSmsPermissionSet(isAllowed: Boolean) : RequestBase(PRIORITY_HIGH, true) {

	@SerializedName("allowed")
	@Expose
	var isAllowed: Boolean = isAllowed

	override fun path(): String {
		return "/user/setSmsPermission"
	}

	override fun getResponseClass(): Class<out ResponseBase>? {
		return ResponseBase::class.java
	}
}
