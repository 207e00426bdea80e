/*
 * Defines an internal event for a dismissed push. It serializes the push id under "fs" and an
 * optional push instance id, which defaults to null, under "piid".
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Internal event.
 */
internal class EventPushDismiss(
    @SerializedName("fs")
    @Expose(serialize = true) private val pushId: String?,
    @SerializedName("piid")
    @Expose(serialize = true) private val pushInstanceId: String? = null
) : ObsalioEvent() {

    override fun eventCode(): String = EVENT_CODE

    companion object {
        private const val EVENT_CODE = "n:pdm"
    }
}
