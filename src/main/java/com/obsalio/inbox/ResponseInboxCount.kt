/*
 * Holds the inbox count reply, a map from status keys to counts read from "cnts", or null if
 * absent.
 */
package com.obsalio.inbox

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.ResponseBase

internal class ResponseInboxCount : ResponseBase() {

    @SerializedName("cnts")
    @Expose
    var inboxStatusCountList: HashMap<String, Int>? = null
        private set
}
