package com.obsalio.events.commerce

/**
 * This system event is sent when user comments on a product.
 */
open class ObsalioEventProductComment(product: ObsalioProduct) : ObsalioEventProduct(product) {

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        /**
         * Event type code returned by eventCode for product comments.
         */
        const val EVENT_CODE = "n:cp"
    }
}
