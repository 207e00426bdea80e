package com.obsalio.events.media

/**
 * ObsalioEventContentComment gives publishers a way to measure how users are interested with the content.
 *
 */
open class ObsalioEventContentComment(content: ObsalioContent) : ObsalioEventContent(content) {
    /**
     * Event code sent with this event. It must differ from the other content events' codes.
     */
    protected override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        const val EVENT_CODE = "n:cc"
    }
}
