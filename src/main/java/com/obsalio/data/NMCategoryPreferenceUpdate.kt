package com.obsalio.data

public class NMCategoryPreferenceUpdate @JvmOverloads public constructor(
    /**
     * Unique ID of the category preference.
     */
    public val categoryId: Int,

    /**
     * Status of the category preference.
     */
    public val categoryEnabled: Boolean,

    /**
     * Channel for the update or the creation. Defaults to `null`
     */
    public val channel: NMCategoryChannel? = null
)
