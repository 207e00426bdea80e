package com.obsalio.inapp.models

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Resolved presentation animation configuration for a push popup.
 *
 * Contains the animation style and timing. Framework-specific interpolators
 * (Android Interpolator, etc.) are provided transparently.
 */
class PushPresentationAnimation private constructor(
    val style: ObsalioAnimationStyle,
    val presentDurationMs: Long,
    val dismissDurationMs: Long
) {

    /**
     * False only for ObsalioAnimationStyle.NONE.
     */
    val isEnabled: Boolean
        get() = style != ObsalioAnimationStyle.NONE

    /**
     * Each access creates a new interpolator instance.
     */
    val presentInterpolator: Interpolator
        get() = DecelerateInterpolator()

    val dismissInterpolator: Interpolator
        get() = AccelerateDecelerateInterpolator()

    companion object {

        // Timing is the same for every style: 1000 ms to present, 250 ms to dismiss.
        private const val PRESENT_DURATION_MS = 1000L
        private const val DISMISS_DURATION_MS = 250L

        // Built once and shared; callers get the same instance each time.
        @JvmField
        val DEFAULT: PushPresentationAnimation = make(ObsalioAnimationStyle.DEFAULT)

        @JvmField
        val NONE: PushPresentationAnimation = make(ObsalioAnimationStyle.NONE)

        @JvmStatic
        fun make(style: ObsalioAnimationStyle) = PushPresentationAnimation(
            style = style,
            presentDurationMs = PRESENT_DURATION_MS,
            dismissDurationMs = DISMISS_DURATION_MS
        )

        /**
         * Resolves animation config from a raw payload style string.
         *
         * Returns [fallback] if the raw value is null or unrecognized.
         */
        @JvmStatic
        fun resolved(payloadStyle: String?, fallback: PushPresentationAnimation): PushPresentationAnimation {
            // Any string that fromRawValue does not map to a style yields null here, so it falls
            // through to fallback, the same as a null input.
            return payloadStyle
                ?.let { ObsalioAnimationStyle.fromRawValue(it) }
                ?.let { make(it) }
                ?: fallback
        }
    }
}
