/*
 * A fun interface, so a lambda taking the result serves; it is called once per reported request.
 */
package com.obsalio.callbacks

import com.obsalio.ObsalioNetworkRequestResult

/**
 * Told the success or failure of each reported request type (see ObsalioNetworkRequestType).
 */
fun interface ObsalioNetworkRequestCallback {
    fun onResult(result: ObsalioNetworkRequestResult)
}
