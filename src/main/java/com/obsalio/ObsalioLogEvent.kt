/*
 * Carries a tag and log text, which Gson serializes under short keys, as an ObsalioEvent that
 * always reports code n:log.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class ObsalioLogEvent(
    @SerializedName("ea") @Expose
    var tag: String?,
    @SerializedName("eb") @Expose
    var log: String?
) : ObsalioEvent() {
    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        const val EVENT_CODE = "n:log"
    }
}
