/*
 * Lists the throttle modes the log event reporter switches on when deciding whether to send an
 * event.
 */
package com.obsalio.core.log

enum class NMLogEventThrottleKind {
    ALWAYS, ONCE_PER_PROCESS, INTERVAL, WHEN_CHANGED
}
