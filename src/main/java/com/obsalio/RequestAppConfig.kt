/*
 * High-priority GET request to /config/get whose response body is parsed as ResponseAppConfig.
 */
package com.obsalio

import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.core.session.ResponseAppConfig

internal class RequestAppConfig : RequestBase(PRIORITY_HIGH, true) {

    override fun getHttpMethod() = METHOD_GET

    override fun path(): String {
        return "/config/get"
    }

    override fun getResponseClass(): Class<out ResponseBase> {
        return ResponseAppConfig::class.java
    }
}
