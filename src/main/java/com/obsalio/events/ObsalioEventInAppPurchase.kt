package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is used for sending in-app purchase data to user.
 *
 */
public open class ObsalioEventInAppPurchase() : ObsalioEvent() {
    /**
     * Sets category ids.
     *
     *
     * Product category ids. Must be an array of string.
     *
     */
    @SerializedName("ga") @Expose @JvmField protected var categoryIds: List<String>? = null

    /**
     * Sets category names.
     *
     *
     * Product category names. Must be an array of string.
     *
     */
    @SerializedName("ef") @Expose @JvmField protected var categoryNames: List<String>? = null

    /**
     * Sets product id.
     *
     *
     * ID of the purchased product.
     *
     */
    @SerializedName("ea") @Expose private var id: String? = null

    /**
     * Sets product name.
     *
     *
     * Name of the purchased product.
     *
     */
    @SerializedName("eb") @Expose private var name: String? = null

    /**
     * Sets price.
     *
     *
     * Price of the purchased product
     *
     */
    @SerializedName("eq") @Expose private var price: Double? = null

    /**
     * Sets count.
     *
     *
     * Count of the purchased products.
     *
     */
    @SerializedName("ec") @Expose private var count: Int? = null

    /**
     * Sets keywords.
     *
     *
     * List of keywords for a product.
     *
     */
    @SerializedName("eg") @Expose private var keywords: List<String>? = null

    /**
     * Constructor.
     *
     * @param id Product id.
     * @see .setId
     *
     * @param name Product name.
     * @see .setName
     *
     * @param price Price of the purchased product.
     * @see .setPrice
     */
    public constructor(id: String, name: String, price: Double) : this() {
        // Only id, name and price are set here. Count, categories and keywords stay null until
        // their setters are called.
        this.id = id
        this.name = name
        this.price = price
    }

    /**
     * Short keys are scoped to the event code. Here "ec" is the purchase count, while it is the
     * level in the battery event and the result count in search. Read them per event code.
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Every setter accepts null, so passing null clears a value that was set earlier.
     */
    public open fun setCount(count: Int?) {
        this.count = count
    }

    /**
     * Subclasses can also write this field directly, because it is protected and exposed as a
     * plain JVM field.
     */
    public open fun setCategoryIds(categoryIds: List<String>?) {
        this.categoryIds = categoryIds
    }

    public open fun setCategoryNames(categoryNames: List<String>?) {
        this.categoryNames = categoryNames
    }

    public open fun setKeywords(keywords: List<String>?) {
        this.keywords = keywords
    }

    public open fun setId(id: String?) {
        this.id = id
    }

    public open fun setName(name: String?) {
        this.name = name
    }

    /**
     * The price is stored as given. Its sign and range are not checked.
     */
    public open fun setPrice(price: Double?) {
        this.price = price
    }

    public companion object {
        /**
         * The event code for sending in-app purchase data to user.
         *
         *
         * Format is "n:<event_code>".
         * @see ObsalioEventInAppPurchase
         */
        public const val EVENT_CODE: String = "n:ip"
    }
}
