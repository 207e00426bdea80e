/*
 * Maps the JSON 'allowed' flag; both the SMS and the WhatsApp permission requests expect this
 * response.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponsePermission(@SerializedName("allowed") @Expose val isAllowed: Boolean) : ResponseBase()
