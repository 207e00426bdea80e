/*
 * Request that sends a user profile under key prfl to the update-user-profile path, built with
 * PRIORITY_BLOCK_ALL.
 */
package com.obsalio.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

internal class RequestUserProfileUpdate(
    @Expose @SerializedName("prfl") private val nmUserProfile: Any?,
) : RequestBase(PRIORITY_BLOCK_ALL) {

    override fun path(): String = "/user/update-user-profile"
}
