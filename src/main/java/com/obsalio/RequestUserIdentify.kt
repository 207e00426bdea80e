/*
 * Sends the email, msisdn and WhatsApp number taken from an NMUser to /user/update-identify at
 * PRIORITY_BLOCK_ALL, and parses the reply as ResponseUserIdentify. Gson writes the three fields
 * under the keys email, msisdn and wpNumber. The class is open so that RequestUserUpdate can build
 * it from another user type.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.internal.Optional
import com.obsalio.user.ResponseUserIdentify

internal open class RequestUserIdentify(nmUser: NMUser) : RequestBase(PRIORITY_BLOCK_ALL, true) {

	@SerializedName("email")
	@Expose
	private val email: Optional<String>? = nmUser.email

	@SerializedName("msisdn")
	@Expose
	private val msisdn: Optional<String>? = nmUser.msisdn

	@SerializedName("wpNumber")
	@Expose
	private val whatsAppNumber: Optional<String>? = nmUser.whatsAppNumber

	override fun path(): String {
		return "/user/update-identify"
	}

	override fun getResponseClass(): Class<out ResponseBase> {
		return ResponseUserIdentify::class.java
	}
}
