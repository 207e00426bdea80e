package com.obsalio.core.network

import com.obsalio.ObsalioLogger
import com.obsalio.core.NMSDKModule
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Forwards HTTP logging output to the SDK logger.
 */
internal class ObsalioHttpLogger : HttpLoggingInterceptor.Logger {

    private val logger: ObsalioLogger

    /**
     * Fetched once per instance; every HTTP log line goes out at debug level.
     */
    init {
        logger = NMSDKModule.logger
    }

    override fun log(message: String) {
        logger.d(message)
    }
}
