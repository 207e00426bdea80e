/*
 * Receives a request's outcome, its response or error, each possibly null.
 */
package com.obsalio.core.network

import com.obsalio.ObsalioError

interface NMNetworkListener {
    fun onNetworkResponse(request: RequestBase?, response: ResponseBase?, error: ObsalioError?)
}
