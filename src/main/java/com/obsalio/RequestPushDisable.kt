/*
 * High-priority request to /push/disable sending the nullable source under key "src"; @field: puts
 * the annotations on the backing field that Gson reads.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

internal class RequestPushDisable(@field:SerializedName("src") @field:Expose
                                  private val source: Int?) : RequestBase(PRIORITY_HIGH, true) {
    override fun path(): String {
        return "/push/disable"
    }
}
