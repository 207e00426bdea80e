/*
 * Carries one optional time value, fixed at construction and serialized under the key "ft", along
 * with a constant event code.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class EventTimeInApp(time: Double?) : ObsalioEvent() {
    @SerializedName("ft")
    @Expose
    private val time: Double? = time

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        private const val EVENT_CODE = "n:tia"
    }

}
