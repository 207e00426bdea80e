/*
 * Asks for category preferences, filtered by category ids and channels that both default to null.
 */
package com.obsalio.user.optin

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.data.NMCategoryChannel

internal class RequestCategoryOptInGet(
    @SerializedName("ctids") @Expose
    var categoryIds: List<Int>? = null,

    @SerializedName("ctchs") @Expose
    var channels: List<NMCategoryChannel>? = null,

    ) : RequestBase() {

    override fun path(): String = "/user/getCategoryPreferences"

    /**
     * Returning this class means the reply's cts array is read into categoryPreferenceList.
     */
    override fun getResponseClass(): Class<out ResponseBase> = ResponseCategoryOptInList::class.java
}
