package com.obsalio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Uses the same "cte" key as NMCategoryChannelPreference. Category-level and per-channel opt-in
 * are held separately, and channelPreferences stays null when absent.
 */
public class NMCategoryPreference(
    /**
     * Identifier of the category preference.
     */
    @SerializedName("ctid")
    @Expose
    public var categoryId: Int?,
    /**
     * Opt-in status of the category preference.
     */
    @SerializedName("cte")
    @Expose
    public var optInStatus: Boolean?,
    /**
     * Name of the category preference.
     */
    @SerializedName("ctn")
    @Expose
    public var categoryName: String?,
    /**
     * List of [NMCategoryChannelPreference] objects that holds the preferences of the channels for the corresponding category
     */
    @SerializedName("ctps")
    @Expose
    public var channelPreferences: List<NMCategoryChannelPreference>? = null
)
