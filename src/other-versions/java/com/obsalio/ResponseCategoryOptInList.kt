/*
 * Gson-mapped response whose 'cts' list carries category preferences; it stays null when the key
 * is missing.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.data.NMCategoryPreference

class ResponseCategoryOptInList : ResponseBase() {
    @SerializedName("cts")
    @Expose
    var categoryPreferenceList: List<NMCategoryPreference>? = null
        private set
}
