package com.obsalio.events.media

/**
 * ObsalioEventContentView gives publishers a way to measure how users are interested with the content.
 *
 */
open class ObsalioEventContentView(content: ObsalioContent) : ObsalioEventContent(content) {
    /**
     * Event code sent with this event. It must differ from the other content events' codes.
     */
    protected override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        const val EVENT_CODE = "n:vc"
    }
}
