/*
 * Update request that sends the raw user object under "prfl" and, through RequestUserIdentify, its
 * non-null email and msisdn. Any argument other than an ObsalioUser yields an empty NMUser.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal  class RequestUserUpdate(@SerializedName("prfl") @Expose private val obsalioUser: Any?) :
	RequestUserIdentify(
		if (obsalioUser is ObsalioUser) NMUser().apply {
            if (obsalioUser.email != null) setEmail(obsalioUser.email?.orNull())
            if (obsalioUser.msisdn != null) setMsisdn(obsalioUser.msisdn?.orNull())
        } else {
            NMUser()
        }
	)
