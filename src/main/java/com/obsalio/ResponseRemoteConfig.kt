/*
 * Gson model of the remote config reply: optional A/B test ids and a map from config key to
 * RemoteConfigEntry, on top of ResponseBase.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.ResponseBase

internal open class ResponseRemoteConfig : ResponseBase() {

    @SerializedName("abTestId")
    @Expose
    var abTestId: Int? = null
        private set

    @SerializedName("abTestOptionId")
    @Expose
    var abTestOptionId: Int? = null
        private set

    /**
     * Starts empty, so a reply without "data" leaves an empty map.
     */
    @SerializedName("data")
    @Expose
    val data = HashMap<String, RemoteConfigEntry>()
}
