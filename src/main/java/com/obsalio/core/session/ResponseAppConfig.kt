/*
 * Response model carrying the app config under "cfg". Its private setter leaves filling it to
 * Gson's reflective deserialization.
 */
package com.obsalio.core.session

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.AppConfig
import com.obsalio.core.network.ResponseBase

open class ResponseAppConfig : ResponseBase() {

    @SerializedName("cfg")
    @Expose
    var appConfig: AppConfig? = null
        private set
}
