package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event should be called when a new user is registered to the application.
 *
 */
public open class ObsalioEventRegister() : ObsalioEvent() {
    /**
     * ID for the event to send.  Identifies one user
     */
    @SerializedName("uid")
    @Expose
    private var userId: String? = null

    /**
     * Contructor.
     *
     * @param userId User id that identifies the current user. See [ObsalioEvent].
     */
    public constructor(userId: String) : this() {
        // Without this constructor, userId stays null. setUserId accepts null as well.
        this.userId = userId
    }

    /**
     * "n:rg" is the only thing that separates this from the login event, which sends the same
     * "uid" payload.
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    public open fun setUserId(userId: String?) {
        this.userId = userId
    }

    public companion object {
        /**
         * The event code.
         * See [ObsalioEventRegister].
         */
        public const val EVENT_CODE: String = "n:rg"
    }
}
