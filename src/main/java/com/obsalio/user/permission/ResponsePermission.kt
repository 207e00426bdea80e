/*
 * Reply body shared by the email, SMS and WhatsApp permission requests.
 */
package com.obsalio.user.permission

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.ResponseBase

/**
 * Gson fills isAllowed from the JSON key "allowed".
 */
internal class ResponsePermission(@SerializedName("allowed") @Expose val isAllowed: Boolean) : ResponseBase()
