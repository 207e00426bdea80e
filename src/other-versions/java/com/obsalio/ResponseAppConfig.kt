/*
 * Gson-mapped response whose 'cfg' key fills appConfig; the field stays null when that key is
 * absent.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal open class ResponseAppConfig : ResponseBase() {

    @SerializedName("cfg")
    @Expose
    var appConfig: AppConfig? = null
        private set
}
