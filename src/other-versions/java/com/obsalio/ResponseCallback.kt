package com.obsalio

/**
 * Callback to be called when a response is ready as a result of the network requests made by the SDK.
 */
interface ResponseCallback {
    /**
     * Both parameters are nullable, so implementations must handle either being absent.
     */
    fun onResponse(responseBase: ResponseBase?, error: ObsalioError?)
}
