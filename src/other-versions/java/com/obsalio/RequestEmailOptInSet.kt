/*
 * Builds a high-priority request whose JSON body carries one boolean, sent to the
 * email-subscription path.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestEmailOptInSet(allowed: Boolean) : RequestBase(PRIORITY_HIGH, true) {
    /**
     * Serialized under the JSON key "allowed"; the constructor argument sets its first value, and
     * the var can be changed before sending.
     */
    @SerializedName("allowed")
    @Expose
    var allowed: Boolean = allowed

    override fun path(): String {
        return "/user/setEmailSubscribeSdk"
    }

    override fun getResponseClass(): Class<out ResponseBase?>? {
        return ResponseCategoryOptInList::class.java
    }
}
