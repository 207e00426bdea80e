/*
 * Pairs an error code from the fixed 9989–9999 range with a message. The private constructor means
 * every instance comes from a factory in the companion, and each factory pins the code and, for
 * most, the message text. Callers compare errorCode against the constants to tell the cases apart,
 * while toString shows both fields for logs.
 */
package com.obsalio

/**
 * An error of the SDK's requests. For a non-2xx HTTP response the message holds the response's
 * error body. Errors with ERROR_REQUEST_SERIALIZATION (9998) are never retried (NetworkManager).
 */
class ObsalioError private constructor(val errorCode: Int, val message: String?) {

    override fun toString(): String = "ObsalioError(errorCode=$errorCode, message=$message)"

    companion object {
        /**
         * Codes run down from 9999 to 9989, one apart and all distinct, so errorCode alone tells
         * the case.
         */
        const val ERROR_GENERAL = 9999
        const val ERROR_REQUEST_SERIALIZATION = 9998
        const val ERROR_RESPONSE_SERIALIZATION = 9997
        const val ERROR_INVALID_RESPONSE = 9996
        const val ERROR_NO_CONNECTION = 9995
        const val ERROR_TIMEOUT = 9994
        const val ERROR_UNKNOWN_HOST = 9993
        const val ERROR_SDK_ON_HOLD = 9992
        const val ERROR_NO_API_KEY = 9991
        const val ERROR_INBOX_NO_NEXT_PAGE = 9990
        const val ERROR_INVALID_PARAMETERS = 9989

        @JvmStatic
        fun generalInstance(message: String?) = ObsalioError(ERROR_GENERAL, message)

        /**
         * A throwable with no message falls back to its toString; for example, an IOException
         * built without a message gives "java.io.IOException".
         */
        @JvmStatic
        fun generalInstance(throwable: Throwable) = ObsalioError(ERROR_GENERAL, throwable.message ?: throwable.toString())

        @JvmStatic
        fun invalidResponseInstance() = ObsalioError(ERROR_INVALID_RESPONSE, "Invalid response.")

        /**
         * The text is a fixed prefix plus the exception's message, so a null message reads
         * "Response could not be read: null".
         */
        @JvmStatic
        fun responseSerializationFailedInstance(e: Exception) =
            ObsalioError(ERROR_RESPONSE_SERIALIZATION, "Response could not be read: ${e.message}")

        @JvmStatic
        fun requestSerializationFailedInstance(t: Throwable) =
            ObsalioError(ERROR_REQUEST_SERIALIZATION, "Request could not be written: ${t.message}")

        @JvmStatic
        fun noConnectionInstance() = ObsalioError(ERROR_NO_CONNECTION, "No connection.")

        @JvmStatic
        fun timeoutInstance() = ObsalioError(ERROR_TIMEOUT, "Request timed out.")

        /**
         * The message is passed as it is and may be null, unlike the fixed texts of most other
         * factories.
         */
        @JvmStatic
        fun unknownHost(message: String?) = ObsalioError(ERROR_UNKNOWN_HOST, message)

        @JvmStatic
        fun sdkOnHoldInstance() = ObsalioError(ERROR_SDK_ON_HOLD, "SDK is on hold.")

        @JvmStatic
        fun noApiKeyInstance() = ObsalioError(ERROR_NO_API_KEY, "No API key: call Obsalio.init first.")

        @JvmStatic
        fun inboxDoesNotHaveNextPageInstance() = ObsalioError(ERROR_INBOX_NO_NEXT_PAGE, "Inbox does not have a next page.")

        @JvmStatic
        fun invalidParametersInstance() = ObsalioError(ERROR_INVALID_PARAMETERS, "Invalid parameters.")
    }
}
