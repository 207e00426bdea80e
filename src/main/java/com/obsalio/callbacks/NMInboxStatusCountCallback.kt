/*
 * A fun interface, so a two-argument lambda serves; check the error before reading the counts.
 */
package com.obsalio.callbacks

import com.obsalio.ObsalioError
import com.obsalio.data.NMInboxStatusCount

/**
 * Told the inbox message counts per status (Obsalio.getInboxCountForStatus): the counts, or null
 * with the error.
 */
fun interface NMInboxStatusCountCallback {
    fun onInboxStatusCount(inboxStatusCount: NMInboxStatusCount?, error: ObsalioError?)
}
