package com.obsalio

/**
 * Listener that can be implemented on the client side to receive log events.
 */
interface NMLogEventReportListener {
    /**
     * onLogEvent is called for each log event.
     * @param tag Tag of the log event.
     * @param message Message of the log event.
     * @param scope Scope of the log event.
     */
    fun onLogEvent(tag: String, message: String, scope: String)
}
