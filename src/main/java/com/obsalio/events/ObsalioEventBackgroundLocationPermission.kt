/*
 * An event with no fields of its own; eventCode returns a fixed code kept in a private constant,
 * unreadable from outside.
 */
package com.obsalio.events

import com.obsalio.ObsalioEvent

/**
 * Sent when foreground location was granted on a version that asks for background location
 * separately. Carries no payload fields; only the event code "n:blp" identifies it.
 */
internal class ObsalioEventBackgroundLocationPermission : ObsalioEvent() {

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        private const val EVENT_CODE = "n:blp"
    }
}
