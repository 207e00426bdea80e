/*
 * Gson-mapped response in which 'cnts' maps each string key to an integer count.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class ResponseInboxCount : ResponseBase() {

    @SerializedName("cnts")
    @Expose
    var inboxStatusCountList: HashMap<String, Int>? = null
        private set
}
