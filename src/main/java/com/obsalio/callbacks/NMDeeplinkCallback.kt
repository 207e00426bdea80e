/*
 * A fun interface, so a lambda taking the push and the link can be passed; both arguments may be
 * null.
 */
package com.obsalio.callbacks

import android.net.Uri
import com.obsalio.ObsalioPushObject

/**
 * Called with the push and the deep link when a push's deep link action runs.
 */
fun interface NMDeeplinkCallback {
    fun onDeeplinkOpen(pushObject: ObsalioPushObject?, uri: Uri?)
}
