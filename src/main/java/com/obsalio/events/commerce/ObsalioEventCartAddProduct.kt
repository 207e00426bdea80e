package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * This system event is sent when a product is added to a cart. It can also include the quantity of the product added to the cart and
 * the total amount of the cart.
 */
open class ObsalioEventCartAddProduct : ObsalioEventProduct {

    /**
     * The number of products added to the cart.
     */
    @SerializedName("ec")
    @Expose
    private var count: Int? = null

    /**
     * The total shopping cart amount after adding the product to the cart.
     */
    @SerializedName("er")
    @Expose
    private var basketTotal: Double? = null

    /**
     * Returns the code that identifies this event type. The count and total are sent under the
     * "ec" and "er" keys.
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Constructor for this class.
     *
     * @param product add to cart product
     */
    constructor(product: ObsalioProduct) : super(product)

    /**
     * Constructor for this class.
     *
     * @param product     add to cart product
     * @param count       number of products added to the cart
     * @param basketTotal total shopping cart amount after adding the product
     */
    constructor(product: ObsalioProduct, count: Int, basketTotal: Double) : super(product) {
        // Both values are set together here. The single-argument constructor leaves them null
        // until a setter is called.
        this.count = count
        this.basketTotal = basketTotal
    }

    /**
     * Sets the count value
     *
     * @param count number of products added to the cart
     */
    fun setCount(count: Int) {
        this.count = count
    }

    /**
     * Set value of this property
     * @param basketTotal basketTotal
     */
    fun setBasketTotal(basketTotal: Double) {
        this.basketTotal = basketTotal
    }

    companion object {
        /**
         * Event type code returned by eventCode for adding a product to a cart.
         */
        const val EVENT_CODE = "n:acp"
    }
}
