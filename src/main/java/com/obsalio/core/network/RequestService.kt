/*
 * Retrofit service that POSTs any body to a full URL with optional headers and returns the raw,
 * unparsed response body.
 */
package com.obsalio.core.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

internal interface RequestService {
    @POST
    fun sendRequest(
            @Url url: String,
            @HeaderMap headerMap: Map<String, String>?,
            @Body genericRequest: Any): Call<ResponseBody>
}
