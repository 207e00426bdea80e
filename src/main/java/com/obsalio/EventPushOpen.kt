/*
 * Defines an internal event for an opened push. It serializes the push id under "fs", an optional
 * instance id under "piid" and an optional interactive action id under "ea".
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Internal event.
 */
internal class EventPushOpen @JvmOverloads constructor(
    @SerializedName("fs")
    @Expose(serialize = true) private val pushId: String?,
    @SerializedName("piid")
    @Expose(serialize = true) private val pushInstanceId: String? = null,
    @SerializedName("ea")
    @Expose(serialize = true) private val interactiveActionId: String? = null
) : ObsalioEvent() {

    override fun eventCode(): String = EVENT_CODE

    companion object {
        private const val EVENT_CODE = "n:po"
    }
}
