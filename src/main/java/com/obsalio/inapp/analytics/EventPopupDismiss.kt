/*
 * Analytics event for a popup dismissal: Gson writes only the push id under fs and the instance id
 * under piid, and eventCode returns the fixed dismissal code.
 */
package com.obsalio.inapp.analytics

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

class EventPopupDismiss(
    @Expose @SerializedName("fs") private val pushId: String?,
    @Expose @SerializedName("piid") private val pushInstanceId: String?
) : ObsalioEvent() {
    companion object {
        private const val EVENT_CODE = "n:pdm"
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }
}
