/*
 * Adapts Retrofit's two callbacks into two abstract hooks: a parsed ResponseBase on success, or an
 * ObsalioError with an optional HTTP status otherwise. onResponse needs a RequestBase to know
 * which class to parse into; it reads the body as text and parses it with the shared Gson.
 * onFailure maps transport exceptions to error kinds.
 */
package com.obsalio.core.network

import android.text.TextUtils
import com.google.gson.Gson
import com.obsalio.ObsalioError
import com.obsalio.core.serialization.GsonUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/**
 * Base callback that turns each Retrofit outcome into exactly one handleResponseData or
 * handleError call, so subclasses do not inspect raw responses.
 */
abstract class NMRetrofitCallback<T : ResponseBody>(
    private val requestBase: RequestBase?,
) : Callback<T> {

    /**
     * The shared instance from GsonUtil, used only to parse successful bodies.
     */
    private val gson: Gson = GsonUtil.gson()

    override fun onResponse(call: Call<T>, response: Response<T>) {
        try {
            if (requestBase == null) {
                // Without a RequestBase there is no response class to parse into, so the call is
                // reported as a general error with whatever status came back.
                handleError(ObsalioError.generalInstance("RequestBase is missing!!"), response.code())
                return
            }
            // A failed response with no error body falls through; its body() is null, so it ends
            // as an invalid-response error.
            if (!response.isSuccessful && response.errorBody() != null) {
                // string() reads the whole error body, and its text becomes the error message.
                handleError(ObsalioError.generalInstance(response.errorBody()!!.string()), response.code())
                return
            }
            val responseBody = response.body()
            if (responseBody != null) {
                // ResponseBody.string() consumes the stream, so the body is read exactly once,
                // here.
                var bodyString = responseBody.string()
                // Gson returns null for empty input, so "{}" makes an empty body still yield an
                // instance.
                if (TextUtils.isEmpty(bodyString))
                    bodyString = "{}"
                val parsedResponse: ResponseBase = gson.fromJson(bodyString, requestBase.getResponseClass()!!)
                // The try covers handleResponseData too, so an exception thrown inside it reaches
                // the catch and goes to handleError with the same status.
                handleResponseData(parsedResponse)
            } else {
                handleError(ObsalioError.invalidResponseInstance(), response.code())
            }
        } catch (e: Exception) {
            // Also catches body read errors and a missing responseClass, reporting them as
            // serialization failures with the HTTP status.
            handleError(ObsalioError.responseSerializationFailedInstance(e), response.code())
        }
    }

    abstract fun handleResponseData(data: ResponseBase)
    /**
     * httpStatusCode is null only when called from onFailure, where no response exists.
     */
    abstract fun handleError(obsalioError: ObsalioError, httpStatusCode: Int?)

    /**
     * The request never got an HTTP response here, so no status code is passed.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        // The first matching branch wins; any other throwable becomes a general error that carries
        // it.
        when (t) {
            is ConnectException -> handleError(ObsalioError.noConnectionInstance(), null)
            is TimeoutException, is SocketTimeoutException -> handleError(ObsalioError.timeoutInstance(), null)
            is UnknownHostException -> handleError(ObsalioError.unknownHost(t.message), null)
            is IllegalArgumentException -> handleError(ObsalioError.requestSerializationFailedInstance(t), null)
            else -> handleError(ObsalioError.generalInstance(t), null)
        }
    }
}
