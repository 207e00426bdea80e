package com.obsalio.data

/**
 * Contains the filter options to retrieve the category preferences of a subscriber.
 */
public class NMCategoryPreferenceFilter @JvmOverloads public constructor(
    /**
     * List of identifiers for filtering the category preferences.
     * Defaults to `null`.
     */
    public val categoryIds: List<Int>? = null,

    /**
     * List of channels for filtering the category preferences.
     * Defaults to `null`.
     */
    public val channels: List<NMCategoryChannel>? = null
) {
    /**
     * Initializes the filter with a single category identifier for filtering the category preferences.
     * @param categoryId Identifier of the category.
     */
    public constructor(categoryId: Int) : this(listOf(categoryId), null)

    /**
     * Initializes the filter with a single channel for filtering the category preferences.
     * @param channel Preferred channel for the category.
     */
    public constructor(channel: NMCategoryChannel) : this(null, listOf(channel))

    /**
     * Initializes the filter with a single category identifier and a single channel for filtering
     * the category preferences.
     *
     * @param categoryId Identifier of the category.
     * @param channel Preferred channel for the category.
     */
    public constructor(categoryId: Int, channel: NMCategoryChannel) : this(listOf(categoryId), listOf(channel))

    /**
     * Initializes the filter with a single category identifier and the list of channels for
     * filtering the category preferences.
     *
     * @param categoryId Identifier of the category.
     * @param channels List of channels for filtering the category preferences.
     */
    public constructor(categoryId: Int, channels: List<NMCategoryChannel>) : this(listOf(categoryId), channels)

    /**
     * Initializes the filter with the list of category identifiers and a single channel for
     * filtering the category preferences.
     *
     * @param categoryIds List of identifiers for filtering the category preferences.
     * @param channel Preferred channel for the category.
     */
    public constructor(categoryIds: List<Int>, channel: NMCategoryChannel) : this(categoryIds, listOf(channel))
}
