package com.obsalio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so a payload missing either key still deserializes.
 */
public class NMCategoryChannelPreference(
    /**
     * Channel of the category channel preference.
     */
    @SerializedName("ctch")
    @Expose
    public var channel: NMCategoryChannel?,
    /**
     * Opt-in status of the category channel preference.
     */
    @SerializedName("cte")
    @Expose
    public var optInStatus: Boolean?
)
