/*
 * Category preference reply filled by Gson from the cts array; the list stays null when cts is
 * absent.
 */
package com.obsalio.user.optin

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.ResponseBase
import com.obsalio.data.NMCategoryPreference

internal class ResponseCategoryOptInList : ResponseBase() {

    @SerializedName("cts")
    @Expose
    var categoryPreferenceList : List<NMCategoryPreference>? = null
        private set
}
