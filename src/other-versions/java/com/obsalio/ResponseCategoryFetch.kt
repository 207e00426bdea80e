/*
 * Gson-mapped category response: 'cnt' fills the category list and 'prms' keeps paging parameters
 * as an untyped JsonObject; either stays null if its key is absent.
 */
package com.obsalio

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseCategoryFetch : ResponseBase() {
    @SerializedName("cnt")
    @Expose
    var categoryCounts: List<ObsalioCategory>? = null
        private set

    @SerializedName("prms")
    @Expose
    var pagingParams: JsonObject? = null
        private set
}
