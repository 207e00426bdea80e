/*
 * Request carrying the two legacy ids as Gson-exposed fields "otkn" and "oiid", aimed at the path
 * returned by path().
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestRemoveLegacyData(@field:Expose @field:SerializedName("otkn") private val legacyRegistrationId: String?, @field:Expose @field:SerializedName("oiid") private val legacyInstallationId: String?) : RequestBase() {
    public override fun path(): String {
        return "/device/remove"
    }
}
