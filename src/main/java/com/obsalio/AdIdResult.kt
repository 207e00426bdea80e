package com.obsalio

/**
 * Helper callback interface for when getting Advertising Id process completes.
 */
fun interface AdIdResult {
    /**
     * @param adId The Advertising Id.
     */
    fun onAdIdReceived(adId: String?, error: String?)
}
