/*
 * Maps each animation style to the lowercase string used in payloads and config; fromRawValue
 * parses such a string and DEFAULT covers a missing one.
 */
package com.obsalio.inapp.models

/**
 * How a popup or in-app message enters the screen and leaves it again. Set by the "anim" key of a
 * push action or message, or by popup_animation_type / banner_animation_type in the config file.
 */
enum class ObsalioAnimationStyle(val rawValue: String) {
    NONE("none"),
    SLIDE_FROM_BOTTOM("slide_from_bottom"),
    SLIDE_FROM_TOP("slide_from_top"),
    SLIDE_FROM_RIGHT("slide_from_right"),
    SLIDE_FROM_LEFT("slide_from_left");

    companion object {
        /**
         * Used when neither the payload nor the config file names a style.
         */
        @JvmField
        val DEFAULT: ObsalioAnimationStyle = SLIDE_FROM_BOTTOM

        /**
         * Matches the raw value or the constant name, ignoring case. Null or an unknown value
         * gives null, so the caller picks its own fallback.
         */
        @JvmStatic
        fun fromRawValue(rawValue: String?): ObsalioAnimationStyle? {
            // Surrounding spaces are trimmed first, so " slide_from_top " still matches; a null
            // input returns null before any search.
            val value = rawValue?.trim() ?: return null
            // Each entry is tried in declaration order against both forms: "SLIDE_FROM_LEFT" and
            // "slide_from_left" both give SLIDE_FROM_LEFT.
            return entries.firstOrNull {
                it.rawValue.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true)
            }
        }
    }
}
