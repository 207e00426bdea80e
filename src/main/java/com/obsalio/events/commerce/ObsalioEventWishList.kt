package com.obsalio.events.commerce

/**
 * This system event is sent when a product is added to wish list.
 */
open class ObsalioEventWishList(product: ObsalioProduct) : ObsalioEventProduct(product) {

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        /**
         * Event type code returned by eventCode for wish list additions.
         */
        const val EVENT_CODE = "n:wl"
    }
}
