/*
 * Push receive event whose exposed fields Gson writes under the keys fs and piid; piid stays null
 * unless the caller passes an instance id.
 */
package com.obsalio.push.analytics

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * Push Receive Event
 *
 * @property pushId id of the push notification
 */
class EventPushReceive(
    @Expose @SerializedName("fs") private val pushId: String?,
    @Expose @SerializedName("piid") private val pushInstanceId: String? = null,
) : ObsalioEvent() {

    companion object {
        private const val EVENT_CODE = "n:prd"
    }

    override fun eventCode(): String = EVENT_CODE
}
