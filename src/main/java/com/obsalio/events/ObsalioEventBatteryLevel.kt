package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * The level is sent under the key "ec" exactly as passed, with no range check.
 */
public open class ObsalioEventBatteryLevel(
    @SerializedName("ec") @Expose private val batteryLevel: Int
) : ObsalioEvent() {

    /**
     * Every instance reports the fixed code "n:bl".
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    public companion object {
        /**
         * The event code for sending battery level data to user.
         *
         *
         * Format is "n:<event_code>".
         */
        public const val EVENT_CODE: String = "n:bl"
    }
}
