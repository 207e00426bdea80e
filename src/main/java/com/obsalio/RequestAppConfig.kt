package com.obsalio

import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.core.session.ResponseAppConfig

/**
 * Fetches "/config/get". The response is parsed as ResponseAppConfig instead of plain
 * ResponseBase.
 */
@Suppress("PropertyName")
internal class RequestAppConfig : RequestBase(10, true) {

    override fun getHttpMethod() = 0

    override fun path(): String {
        return "/config/get"
    }

    override fun getResponseClass(): Class<out ResponseBase> {
        return ResponseAppConfig::class.java
    }
}
