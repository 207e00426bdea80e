package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * This system event is sent when a product is removed from a cart.
 */
open class ObsalioEventCartRemoveProduct : ObsalioEventProduct {

    /**
     * The number of product removed from cart.
     */
    @SerializedName("ec")
    @Expose
    private var count: Int? = null

    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Constructor for this class.
     *
     * @param product remove from cart product
     */
    constructor(product: ObsalioProduct) : super(product)

    /**
     * Constructor for this class.
     *
     * @param product remove from cart product
     * @param count   number of product removed from cart
     */
    constructor(product: ObsalioProduct, count: Int) : super(product) {
        // Assigns through setCount, the same path later calls use. Without this constructor the
        // count stays null.
        setCount(count)
    }

    /**
     * Set value of this property
     * @param count
     */
    fun setCount(count: Int) {
        this.count = count
    }

    companion object {
        /**
         * Event type code returned by eventCode for removing a product from a cart.
         */
        const val EVENT_CODE = "n:rcp"
    }
}
