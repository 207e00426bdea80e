/*
 * Single-method callback that receives a response or an error, both nullable.
 */
package com.obsalio.core.network

import com.obsalio.ObsalioError

fun interface ResponseCallback {
    fun onResponse(responseBase: ResponseBase?, error: ObsalioError?)
}
