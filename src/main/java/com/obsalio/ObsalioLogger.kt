/*
 * Every public method funnels into the private log call. That call drops messages below the
 * current level, formats the pattern with its arguments and picks the Logcat priority. logLevel is
 * volatile, so a level set on one thread applies to messages logged on any other.
 */
package com.obsalio

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's log, written to Logcat under the tag "Obsalio" at the level the configuration gives
 * (ObsalioConfiguration.logLevel; ERROR by default). Messages are String.format patterns.
 */
class ObsalioLogger {

    @Volatile
    var logLevel: ObsalioLogLevel = ObsalioLogLevel.ERROR

    fun loggingEnabled(): Boolean = logLevel != ObsalioLogLevel.NONE

    fun d(message: String?, vararg args: Any?) = log(ObsalioLogLevel.DEBUG, null, message, args)

    fun i(message: String?, vararg args: Any?) = log(ObsalioLogLevel.INFO, null, message, args)

    /**
     * When the last argument is a Throwable, it goes to Logcat for its stack trace and also stays
     * among the format arguments.
     */
    fun e(message: String?, vararg args: Any?) =
        log(ObsalioLogLevel.ERROR, args.lastOrNull() as? Throwable, message, args)

    fun e(throwable: Throwable?, message: String? = null, vararg args: Any?) =
        log(ObsalioLogLevel.ERROR, throwable, message ?: throwable?.message, args)

    /**
     * Logs a JSON text indented, at debug level.
     */
    fun json(json: String?) {
        if (json.isNullOrBlank()) return
        val text = try {
            // Only the first non-blank character decides between array and object. Text that
            // parses as neither is logged unchanged; otherwise it is indented by two spaces.
            if (json.trim().startsWith("[")) JSONArray(json).toString(2) else JSONObject(json).toString(2)
        } catch (e: Exception) {
            json
        }
        // No arguments are passed, so a "%" inside the JSON is never read as a format specifier.
        log(ObsalioLogLevel.DEBUG, null, text, emptyArray())
    }

    private fun log(level: ObsalioLogLevel, throwable: Throwable?, message: String?, args: Array<out Any?>) {
        // A message is dropped when its level comes earlier in ObsalioLogLevel's declaration order
        // than the configured level, and always when the configured level is NONE.
        if (level.ordinal < logLevel.ordinal || logLevel == ObsalioLogLevel.NONE) return
        val text = try {
            // A bad pattern, such as "%d" given a String, makes String.format throw and falls back
            // to the raw pattern; a null message becomes an empty string.
            if (args.isEmpty() || message == null) message else String.format(message, *args)
        } catch (e: Exception) {
            message
        } ?: ""
        when (level) {
            ObsalioLogLevel.DEBUG -> Log.d(TAG, text, throwable)
            ObsalioLogLevel.INFO -> Log.i(TAG, text, throwable)
            else -> Log.e(TAG, text, throwable)
        }
    }

    companion object {
        private const val TAG = "Obsalio"
    }
}
