package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This system event is sent when the user views the shopping cart. Includes subtotal of the cart and number of items in the cart.
 */
open class ObsalioEventCartView : ObsalioEvent {

    /**
     * The subtotal of cart. This does not include shipping, discount, tax etc.
     */
    @SerializedName("er")
    @Expose
    private var subTotal: Double? = null

    /**
     * The number of items in the shopping cart.
     */
    @SerializedName("ec")
    @Expose
    private var itemCount: Int? = null

    /**
     * Sets the sub total
     *
     * @param subTotal Sub total value as double
     */
    fun setSubTotal(subTotal: Double) {
        this.subTotal = subTotal
    }

    /**
     * Sets the item count
     *
     * @param itemCount Item count value as integer
     */
    fun setItemCount(itemCount: Int) {
        this.itemCount = itemCount
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Leaves subTotal and itemCount null until their setters are called.
     */
    constructor() : super()

    /**
     * Constructor for this class.
     *
     * @param subTotal Sub total value as double
     * @param itemCount Item count value as integer
     */
    constructor(subTotal: Double, itemCount: Int) : super() {
        // Set through the public setters, so a later setter call replaces these values.
        setSubTotal(subTotal)
        setItemCount(itemCount)
    }

    companion object {
        /**
         * Event type code returned by eventCode for cart views.
         */
        const val EVENT_CODE = "n:vt"
    }
}
