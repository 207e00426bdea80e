package com.obsalio

import com.obsalio.core.network.ObsalioServerErrorResponse

/**
 * Represents the result of an internal Obsalio network request.
 */
class ObsalioNetworkRequestResult internal constructor(
    val requestType: ObsalioNetworkRequestType,
    val failure: Failure?
) {
    val isSuccess: Boolean
        get() = failure == null

    /**
     * A success is always final; a failure is final only when willRetry is false.
     */
    val isFinal: Boolean
        get() = !(failure?.willRetry ?: false)

    override fun toString(): String {
        return "ObsalioNetworkRequestResult(requestType=$requestType, failure=$failure)"
    }

    /**
     * Details about a network request failure.
     *
     * @property statusCode HTTP status code, if any
     * @property errorCode Error code
     * @property message Human-readable error message
     * @property willRetry Whether the SDK will retry this request
     */
    class Failure internal constructor(
        val statusCode: Int?,
        val errorCode: Int,
        val message: String,
        val willRetry: Boolean
    ) {
        companion object {

            fun from(
                error: ObsalioError,
                httpStatusCode: Int?,
                willRetry: Boolean
            ): Failure {
                // Non-2xx responses prefer the parsed server error body, else fall back to the
                // status. For example, a 503 with an unparsable body gives errorCode 503 and
                // message "HTTP 503".
                if (httpStatusCode != null && httpStatusCode !in 200..299) {
                    val serverError = ObsalioServerErrorResponse.parse(error.message)
                    return Failure(
                        statusCode = httpStatusCode,
                        errorCode = serverError?.code ?: httpStatusCode,
                        message = serverError?.message ?: "HTTP $httpStatusCode",
                        willRetry = willRetry
                    )
                }

                // With no status or a 2xx status, the error's own code is kept, and a null or
                // blank message becomes "Unknown error".
                return Failure(
                    statusCode = httpStatusCode,
                    errorCode = error.errorCode,
                    message = error.message?.takeIf { !it.isBlank() } ?: "Unknown error",
                    willRetry = willRetry
                )
            }
        }

        override fun toString(): String {
            return "Failure(statusCode=$statusCode, errorCode=$errorCode, message=$message, willRetry=$willRetry)"
        }
    }
}
