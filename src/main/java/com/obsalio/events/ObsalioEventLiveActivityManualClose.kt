package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is used for closing a Live Activity.
 *
 */
public class ObsalioEventLiveActivityManualClose() : ObsalioEvent() {
    /**
     * ID for the event to send.  Identifies Live Activity group
     */
    @SerializedName("et") @Expose private var groupId: String? = null


    /**
     * Contructor.
     *
     * @param groupId Group id. See [ObsalioEvent].
     */
    public constructor(groupId: String) : this() {
        // The no-arg constructor leaves groupId null until setGroupId is called.
        this.groupId = groupId
    }


    /**
     * This setter takes a non-null String, so once groupId is set it cannot be cleared back to
     * null.
     */
    public fun setGroupId(groupId: String) {
        this.groupId = groupId
    }

    override fun eventCode(): String {
        return EVENT_CODE
    }

    public companion object {
        /**
         * The event code.
         * See [ObsalioEventLiveActivityManualClose].
         */
        public const val EVENT_CODE: String = "n:lamc"
    }
}
