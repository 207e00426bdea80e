package com.obsalio.core.log

import com.obsalio.ObsalioLogEvent
import com.obsalio.core.NMSDKModule
import com.obsalio.core.storage.Storage

/**
 * Single decision point for internal log events. [report] applies the server app-config kill
 * switch, client data-transfer privacy, and a per-event send throttle, then sends the event through
 * the SDK's request sender.
 *
 * Interval and when-changed throttle state persists to [Storage] under the `nm.log.thr.` prefix and
 * is hydrated lazily per key; once-per-process state is kept in memory only.
 *
 * Storage keys for written throttle state are tracked in an index so [clearAll] can remove them
 * without scanning [Storage].
 */
internal class NMLogEventReporter(
    private val storage: Storage = NMSDKModule.storage,
    private val now: () -> Long = System::currentTimeMillis,
) {

    private val lock = Any()

    // `ONCE_PER_PROCESS` keys that already fired this process.
    private val oncePerProcess = LinkedHashSet<String>()

    // In-memory cache of persisted timestamps (interval mode) and fingerprints (when-changed mode).
    private val stamps = LinkedHashMap<String, Long>()
    private val fingerprints = LinkedHashMap<String, String>()

    // Keys already read from storage this process, so a miss never re-reads.
    private val hydratedStamps = LinkedHashSet<String>()
    private val hydratedFingerprints = LinkedHashSet<String>()

    // Storage keys written by this reporter, mirrored in the index for clearAll.
    private val writtenKeys = LinkedHashSet<String>()

    /**
     * Sends a `ObsalioLogEvent` with the given [tag] and [message], unless suppressed by the app
     * config kill switch, the data-transfer privacy switch, or [throttle]. [tag] is the wire
     * (server-facing) event name; [scope] is a stable slot that separates throttle state for the
     * same [tag]. [throttle] defaults to [NMLogEventThrottle.DAILY].
     */
    @JvmOverloads
    fun report(tag: String, message: String, scope: String, throttle: NMLogEventThrottle = NMLogEventThrottle.DAILY) {
        // Both switches are checked before the throttle, so an event dropped here does not use up
        // its throttle slot.
        if (!NMSDKModule.stateManager.appConfig.shouldSendLogEvent) {
            NMSDKModule.logger.d("Log event '%s' not sent, disabled by app config.", tag)
            return
        }

        if (NMSDKModule.stateManager.isDataTransferStopped) {
            NMSDKModule.logger.d("Log event '%s' not sent, data transfer is disabled by client.", tag)
            return
        }

        // The tag "a:b" with the scope "c" gives the key "nm.log.thr.3:a:b:c".
        val key = throttleKey(tag, scope)
        // The slot is claimed under the lock, before sending. If the send fails, the window or
        // fingerprint is still recorded.
        val allowed = synchronized(lock) { shouldSend(key, throttle) }
        if (!allowed) {
            NMSDKModule.logger.d("Log event '%s' suppressed by throttle.", tag)
            return
        }

        NMSDKModule.requestSender.sendRequestEvent(ObsalioLogEvent(tag, message))
    }

    private fun shouldSend(key: String, throttle: NMLogEventThrottle): Boolean = when (throttle.kind) {
        NMLogEventThrottleKind.ALWAYS -> true
        // The add returns false when the key is already present, so only the first call in a
        // process passes.
        NMLogEventThrottleKind.ONCE_PER_PROCESS -> oncePerProcess.add(key)
        NMLogEventThrottleKind.INTERVAL -> claimInterval(key, requireNotNull(throttle.millis))
        NMLogEventThrottleKind.WHEN_CHANGED -> claimFingerprint(key, requireNotNull(throttle.fingerprint))
    }

    /** Returns `true` (and records [now] as the latest timestamp) when at least [intervalMillis] have elapsed since the last send. */
    private fun claimInterval(key: String, intervalMillis: Long): Boolean {
        // Storage is read at most once per key per process. A stored value that is missing or does
        // not parse as a Long counts as never sent.
        if (hydratedStamps.add(key)) {
            storage.get<String>(key)?.toLongOrNull()?.let { stamps[key] = it }
        }
        val last = stamps[key]
        val nowMillis = now()
        // With a day interval, a last send at 1000 and now at 50000 is suppressed. If the clock
        // goes back, the difference is negative and the event is also suppressed.
        if (last != null && nowMillis - last < intervalMillis) return false
        stamps[key] = nowMillis
        persist(key, nowMillis.toString())
        return true
    }

    /** Returns `true` (and records [fingerprint] as the latest) when it differs from the last recorded one. */
    private fun claimFingerprint(key: String, fingerprint: String): Boolean {
        if (hydratedFingerprints.add(key)) {
            storage.get<String>(key)?.let { fingerprints[key] = it }
        }
        // An identical fingerprint is suppressed. Any different one, including the first, is sent
        // and replaces the old one.
        if (fingerprints[key] == fingerprint) return false
        fingerprints[key] = fingerprint
        persist(key, fingerprint)
        return true
    }

    private fun persist(key: String, value: String) {
        // The cap counts only keys written in this process, and keys already written can still be
        // updated. Past the cap, the in-memory state still throttles for this process but is lost
        // on restart.
        if (writtenKeys.size >= MAX_THROTTLE_KEYS && key !in writtenKeys) {
            NMSDKModule.logger.e("Log event throttle key limit reached, '%s' will not be persisted.", key)
            return
        }
        storage.put(key, value)
        if (writtenKeys.add(key)) indexKey(key)
    }

    private fun indexKey(key: String) {
        // The index is a comma-joined list, and empty entries are dropped when it is read.
        val keys = storage.get<String>(KEY_INDEX)?.split(",")?.filter { it.isNotEmpty() }?.toMutableSet() ?: LinkedHashSet()
        if (keys.add(key)) storage.put(KEY_INDEX, keys.joinToString(","))
    }

    /** Clears all throttle state (in-memory and persisted). */
    internal fun clearAll() = synchronized(lock) {
        oncePerProcess.clear()
        stamps.clear()
        fingerprints.clear()
        hydratedStamps.clear()
        hydratedFingerprints.clear()
        writtenKeys.clear()
        val indexed = storage.get<String>(KEY_INDEX)?.split(",")?.filter { it.isNotEmpty() }
        // The index key is removed as well, even when the index is empty or absent.
        storage.remove(*((indexed ?: emptyList()) + KEY_INDEX).toTypedArray())
    }

    // Length-prefixed tag so the throttle key is unambiguous for any `tag`/`scope`, even one
    // containing `:` or empty segments.
    private fun throttleKey(tag: String, scope: String) = "$KEY_PREFIX${tag.length}:$tag:$scope"

    companion object {
        private const val KEY_PREFIX = "nm.log.thr."
        /**
         * This key cannot collide with a throttle key, because those have digits right after the
         * prefix.
         */
        private const val KEY_INDEX = "nm.log.thr.keys"
        private const val MAX_THROTTLE_KEYS = 128

        // Scope tokens for push token events.
        internal const val SCOPE_TOKEN_REGISTER = "register"
        internal const val SCOPE_TOKEN_FETCH = "fetch"
        internal const val SCOPE_TOKEN_APP_CONFIG_INVALID = "appConfigInvalid"
        internal const val SCOPE_TOKEN_BEHAVIOR_CHANGE = "behaviorChange"

        // Scope token for deep links without a handler.
        internal const val SCOPE_DEEPLINK_NO_HANDLER = "noHandler"

        // Scope tokens for web widget events, one per emit site.
        internal const val SCOPE_WEB_WIDGET_DEEPLINK_NO_HANDLER = "deeplinkNoHandler"
        internal const val SCOPE_WEB_WIDGET_NO_BROWSER = "noBrowser"
        internal const val SCOPE_WEB_WIDGET_INFLATE = "inflate"

        // Scope tokens for tester dialogs.
        internal const val SCOPE_TESTER_DIALOG = "dialog"
        internal const val SCOPE_TESTER_PROGRESS_DIALOG = "progressDialog"
    }
}
