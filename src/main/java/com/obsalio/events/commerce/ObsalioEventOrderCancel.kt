package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is generated when a purchase is canceled. An order may be canceled before it is shipped or delivered, and the relevant details of the order are added as parameters.
 */
open class ObsalioEventOrderCancel : ObsalioEvent {

    /**
     * The subtotal (i.e., the total not including shipping, taxes, and discounts).
     */
    @SerializedName("er")
    @Expose
    private var subTotal: Double? = null

    /**
     * Grand total value.
     */
    @SerializedName("es")
    @Expose
    private var grandTotal: Double? = null

    /**
     * Total item count.
     */
    @SerializedName("ec")
    @Expose
    private var itemCount: Int? = null

    /**
     * The payment method, e.g. credit card ID.
     */
    @SerializedName("em")
    @Expose
    private var paymentMethod: String? = null

    /**
     * The payment method, e.g. credit card ID.
     *
     * @param paymentMethod payment method
     */
    fun setPaymentMethod(paymentMethod: String) {
        // Sent under "em". No constructor takes it, so it stays null unless this is called.
        this.paymentMethod = paymentMethod
    }

    /**
     * The subtotal (i.e., the total not including shipping, taxes, and discounts).
     *
     * @param subTotal Sub total value as double
     */
    fun setSubTotal(subTotal: Double) {
        this.subTotal = subTotal
    }

    /**
     * Grand total value.
     *
     * @param grandTotal Grand total value as double
     */
    fun setGrandTotal(grandTotal: Double) {
        this.grandTotal = grandTotal
    }

    /**
     * Total item count.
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
     * All four fields start null, and this form relies on the setters to fill them.
     */
    constructor() : super()

    /**
     * Constructor for this class.
     *
     * @param subTotal   sub total
     * @param grandTotal grand total
     * @param itemCount  item count
     */
    constructor(subTotal: Double, grandTotal: Double, itemCount: Int) : super() {
        // paymentMethod has no constructor parameter here. Values given here can still be replaced
        // by the setters.
        setSubTotal(subTotal)
        setGrandTotal(grandTotal)
        setItemCount(itemCount)
    }

    companion object {
        /**
         * Event type code returned by eventCode for cancelled orders. It shares the "er", "es",
         * "ec" and "em" keys with the purchase event.
         */
        const val EVENT_CODE = "n:co"
    }
}
