/*
 * Lifecycle states of the SDK, with helpers that group HOLD_REQUESTED and ON_HOLD as holding.
 */
package com.obsalio.core

enum class SDKState {
    UNINITIALIZED,
    OPERATING,
    HOLD_REQUESTED,
    ON_HOLD,
    KILLED;

    val isOperating: Boolean
        get() = this == OPERATING

    val isKilled: Boolean
        get() = this == KILLED

    val isHolding: Boolean
        get() = this == ON_HOLD || this == HOLD_REQUESTED
}
