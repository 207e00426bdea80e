/*
 * Defines a payload-free event whose only behavior is reporting a fixed event code.
 */
package com.obsalio.analytics.event

import com.obsalio.ObsalioEvent

internal class EventAppOpen : ObsalioEvent() {

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        private const val EVENT_CODE = "n:oa"
    }
}
