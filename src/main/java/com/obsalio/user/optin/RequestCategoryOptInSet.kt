/*
 * Sets one category preference: ctid names the category, cte carries the opt-in value, and ctch
 * holds an optional channel that defaults to null.
 */
package com.obsalio.user.optin

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.data.NMCategoryChannel

internal class RequestCategoryOptInSet(

    @SerializedName("ctid") @Expose
    var categoryId: Int,

    @SerializedName("cte") @Expose
    var optInValue: Boolean,

    @SerializedName("ctch") @Expose
    var channel: NMCategoryChannel? = null,

) : RequestBase() {
    override fun path(): String = "/user/setCategoryPreference"
}
