package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * This system event is sent when a user rates a product.
 */
open class ObsalioEventProductRate : ObsalioEventProduct {

    /**
     * Rating value associated with the product.
     */
    @SerializedName("eo")
    @Expose
    private var rating: Int? = null

    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * @param product product object
     */
    constructor(product: ObsalioProduct) : super(product)

    /**
     * @param product product object
     * @param rating  rating value associated with the product
     */
    constructor(product: ObsalioProduct, rating: Int) : super(product) {
        // The rating is sent under "eo". It stays null when the single-argument constructor is
        // used.
        setRating(rating)
    }

    /**
     * Sets rating value
     * @param rating Rating value as integer
     */
    fun setRating(rating: Int) {
        this.rating = rating
    }

    companion object {
        /**
         * Event type code returned by eventCode for product ratings.
         */
        const val EVENT_CODE = "n:rp"
    }
}
