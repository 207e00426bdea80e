/*
 * Enumerates the channels a category preference can target, each with its exact string form, and
 * resolves a string back to its constant.
 */
package com.obsalio.data

public enum class NMCategoryChannel(public val rawValue: String) {
    /**
     * @exclude
     */
    MOBILE("MOBILE"),

    /**
     * @exclude
     */
    SMS("SMS"),

    /**
     * @exclude
     */
    EMAIL("EMAIL"),

    /**
     * @exclude
     */
    WHATS_APP("WHATS_APP"),

    /**
     * @exclude
     */
    IN_APP("IN_APP"),

    /**
     * @exclude
     */
    WEB("WEB");

    public companion object {
        @JvmStatic
        public fun fromRawValue(rawValue: String): NMCategoryChannel? {
            // Exact, case-sensitive match: "sms" gives null.
            return entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
