package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestEmailOptInSet(allowed: Boolean) : RequestBase(10, true) {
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
