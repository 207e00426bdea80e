package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is used for sending shared content data to user.
 *
 */
public open class ObsalioEventShare() : ObsalioEvent() {
    /**
     * The channel of the shared content.
     *
     *
     * Share channel (i.e application) that the user has shared content with.
     *
     */
    @SerializedName("ej") @Expose private var channel: String? = null


    /**
     * The name of the entity that is shared.
     *
     *
     * Name of the content that the user has shared.
     *
     */
    @SerializedName("ea") @Expose private var content: String? = null

    /**
     * Contructor
     *
     * @param channel Share channel that the user has chosen. See [.setChannel].
     * @param content Content that the user has shared. See [.setContent].
     */
    public constructor(channel: String, content: String) : this() {
        // The constructor needs non-null values, but both setters accept null and can clear them.
        this.channel = channel
        this.content = content
    }

    /**
     * The keys carry different fields here: "ej" is the channel (the referrer page name in screen
     * view) and "ea" is the content (the product id in purchase).
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    public open fun setChannel(channel: String?) {
        this.channel = channel
    }

    public open fun setContent(content: String?) {
        this.content = content
    }

    public companion object {
        /**
         * The event code.
         * See [ObsalioEventShare].
         */
        public const val EVENT_CODE: String = "n:sh"
    }
}
