package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This system event is sent when the user completes a purchase.
 */
open class ObsalioEventPurchase : ObsalioEvent {

    /**
     * Sub total of the entire shopping cart.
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
     * Line items of the entire shopping cart.
     */
    @SerializedName("items")
    @Expose
    private var lineItems: List<ObsalioLineItem>? = null

    /**
     * Value of the payment method. For example, banking method, payment type etc.
     */
    @SerializedName("em")
    @Expose
    private var paymentMethod: String? = null

    /**
     * Shipping cost of entire shopping cart.
     */
    @SerializedName("ep")
    @Expose
    private var shippingCost: Double? = null

    /**
     * Total amount of discount on the entire shopping cart.
     */
    @SerializedName("el")
    @Expose
    private var discount: Double? = null

    /**
     * Value of coupon code.
     */
    @SerializedName("ek")
    @Expose
    private var coupon: String? = null

    /**
     * Total number of products in the cart.
     */
    @SerializedName("fz")
    @Expose
    private var productCount: Int? = null

    /**
     * Total item count.
     */
    @SerializedName("ec")
    @Expose
    private var itemCount: Int? = null

    /**
     * Sets the payment method value, which is defined and validated by you.
     *
     * @param paymentMethod
     */
    fun setPaymentMethod(paymentMethod: String) {
        this.paymentMethod = paymentMethod
    }

    /**
     * Shipping cost of entire shopping cart.
     *
     * @param shippingCost Shipping cost as a double value
     */
    fun setShippingCost(shippingCost: Double) {
        this.shippingCost = shippingCost
    }

    /**
     * Total amount of discount on the entire shopping cart.
     *
     * @param discount Discount value as double
     */
    fun setDiscount(discount: Double) {
        this.discount = discount
    }

    /**
     * Value of coupon code.
     *
     * @param coupon Coupon value as string
     */
    fun setCoupon(coupon: String) {
        this.coupon = coupon
    }

    /**
     * Sets the sub total of the entire shopping cart.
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
        // Replaces the value derived from the line items in the constructor. The two counts are
        // not kept in step.
        this.itemCount = itemCount
    }

    /**
     * Total number of products in the cart.
     *
     * @param productCount Item count value as integer
     */
    fun setProductCount(productCount: Int) {
        this.productCount = productCount
    }

    /**
     * Sets the lineItems of the entire shopping cart. Can be a product array.
     *
     * @param lineItems List of line items
     */
    fun setLineItems(lineItems: List<ObsalioLineItem>) {
        // Only replaces the list. itemCount and productCount keep their previous values and are
        // not recomputed.
        this.lineItems = lineItems
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Leaves every field null, including the two counts the other constructor derives from line
     * items.
     */
    constructor() : super()

    /**
     * Constructor for this class.
     *
     * @param subTotal   sub total
     * @param grandTotal grand total
     * @param lineItems  line items
     */
    constructor(subTotal: Double, grandTotal: Double, lineItems: List<ObsalioLineItem>) : super() {
        // itemCount is the number of line items, and productCount is the sum of their counts. For
        // example, two items with counts 3 and 1 give itemCount 2 and productCount 4. An empty
        // list gives 0 for both.
        setSubTotal(subTotal)
        setGrandTotal(grandTotal)
        this.lineItems = lineItems
        itemCount = lineItems.size
        var sum = 0
        for (item in lineItems) {
            // This is plain Int addition, so a very large total wraps around without an error.
            sum += item.getCount()
        }
        productCount = sum
    }

    companion object {
        /**
         * Event type code returned by eventCode for completed purchases.
         */
        const val EVENT_CODE = "n:ph"
    }
}
