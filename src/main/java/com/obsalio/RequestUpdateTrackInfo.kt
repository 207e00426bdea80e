/*
 * Holds only the list, serialized under "apps"; path gives the endpoint that the request base
 * sends it to.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.analytics.AppTracked
import com.obsalio.core.network.RequestBase

/**
 * Posts the tracked apps whose installed state changed, each as {"i","v","s"}.
 */
internal class RequestUpdateTrackInfo(
    @SerializedName("apps")
    @Expose
    private val appTrackedList: List<AppTracked>
) : RequestBase() {

    override fun path(): String = "/device/updateTrackInfo"
}
