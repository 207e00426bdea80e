/*
 * Holds the category count reply: per-category counts under "cnt" and raw paging parameters under
 * "prms", both null when absent and settable only inside the class.
 */
package com.obsalio.inbox

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioCategory
import com.obsalio.core.network.ResponseBase

internal class ResponseCategoryFetch : ResponseBase() {
    @SerializedName("cnt")
    @Expose
    var categoryCounts: List<ObsalioCategory>? = null
        private set

    @SerializedName("prms")
    @Expose
    var pagingParams: JsonObject? = null
        private set
}
