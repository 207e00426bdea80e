/*
 * Lifecycle modes of the SDK; isHolding is true both while a hold is requested and once it is in
 * effect.
 */
package com.obsalio

/**
 * Behavior mode of Obsalio sdk
 */
internal enum class SDKState {
    UNINITIALIZED, OPERATING, HOLD_REQUESTED, ON_HOLD, KILLED;

    val isOperating: Boolean
        get() = this == OPERATING

    val isKilled: Boolean
        get() = this == KILLED

    val isHolding: Boolean
        get() = this == ON_HOLD || this == HOLD_REQUESTED
}
