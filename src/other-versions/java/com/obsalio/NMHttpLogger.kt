/*
 * Forwards OkHttp interceptor log lines to the logger fetched from NMSDKModule at construction.
 */
package com.obsalio

import okhttp3.logging.HttpLoggingInterceptor

class NMHttpLogger : HttpLoggingInterceptor.Logger {

    private val logger: ObsalioLogger

    init {
        logger = NMSDKModule.getLogger()
    }

    override fun log(message: String) {
        // Every message goes out at info level.
        logger.i(message)
    }

    fun isLoggingEnabled(): Boolean {
        return logger.loggingEnabled()
    }
}
