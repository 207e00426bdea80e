package com.obsalio.core.log

import java.util.concurrent.TimeUnit

/**
 * How often a given internal `ObsalioLogEvent` may be sent. Obtain instances via the companion
 * factories; the named constants cover the common cases. The throttle is evaluated against the
 * call site's [NMLogEventReporter.report] `scope` token.
 */
class NMLogEventThrottle private constructor(
    val kind: NMLogEventThrottleKind,
    val millis: Long? = null,
    val fingerprint: String? = null,
) {
    /**
     * The private constructor means INTERVAL always carries millis and WHEN_CHANGED always carries
     * a fingerprint, so the reporter's requireNotNull checks cannot fail.
     */
    companion object {

        /** Never suppress. Persists no throttle state. */
        @JvmField
        val ALWAYS = NMLogEventThrottle(NMLogEventThrottleKind.ALWAYS)

        /** At most once per process. */
        @JvmField
        val ONCE_PER_PROCESS = NMLogEventThrottle(NMLogEventThrottleKind.ONCE_PER_PROCESS)

        /** At most one event per key per 24 h. */
        @JvmField
        val DAILY = NMLogEventThrottle(NMLogEventThrottleKind.INTERVAL, millis = TimeUnit.DAYS.toMillis(1))

        /** Suppress a repeat event for [millis] after sending one. */
        @JvmStatic
        fun interval(millis: Long): NMLogEventThrottle =
            NMLogEventThrottle(NMLogEventThrottleKind.INTERVAL, millis = millis)

        /** Send only when [fingerprint] differs from the last recorded one. */
        @JvmStatic
        fun whenChanged(fingerprint: String): NMLogEventThrottle =
            NMLogEventThrottle(NMLogEventThrottleKind.WHEN_CHANGED, fingerprint = fingerprint)
    }
}
