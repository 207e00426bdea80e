package com.obsalio

/**
 * For receiving install/referrer result.
 * To create the listener to receive result:
 *
 * ```
 * object : InstallReferrerResult {
 *     override fun onInstallReferrerReceived(params: MutableMap<String?, String>?, error: String?) {
 *         // IR parameters, could be null on error.
 *     }
 * }
 * ```
 */
interface InstallReferrerResult {

    /**
     * Invoked when install referrer response received.
     *
     * @param params  response as key-value, could be `null` on error.
     * @param error   Cause of error, `null` if succeed.
     */
    fun onInstallReferrerReceived(params: MutableMap<String?, String>?, error: String?)
}
