/*
 * Host platforms; React Native and Flutter report native tracking disabled, Unity does not.
 */
package com.obsalio

enum class Platform {
    REACT_NATIVE,
    FLUTTER,
    UNITY;

    fun isNativeTrackingDisabled(): Boolean {
        return this == REACT_NATIVE || this == FLUTTER
    }
}
