/*
 * Defines an internal event whose optional attribute map is serialized under the Gson key "atts".
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Internal event.
 */
internal class EventDeferredDeeplink @JvmOverloads constructor(
    @SerializedName("atts")
    @Expose private val attributes: Map<String, String>? = null
) : ObsalioEvent() {

    /**
     * Every instance reports the same constant code.
     */
    override fun eventCode(): String = EVENT_CODE

    companion object {
        private const val EVENT_CODE = "n:dde"
    }
}
