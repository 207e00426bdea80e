/*
 * Posts the params string under the JSON key "prms" to /push/test at PRIORITY_HIGH, without
 * overriding getResponseClass.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

internal class RequestTestDeviceAdd(
	@field:Expose
	@field:SerializedName("prms")
	private val params: String?
) : RequestBase(PRIORITY_HIGH, true) {

	override fun path(): String {
		return "/push/test"
	}
}
