/*
 * Maps integer keys to marital statuses, and any unknown key falls back to NOT_SPECIFIED.
 */
package com.obsalio

enum class MaritalStatus(val key: Int) {
    SINGLE(0),
    MARRIED(1),
    NOT_SPECIFIED(2);

    companion object {
        @JvmStatic
        fun fromKey(key: Int) = values().firstOrNull { it.key == key } ?: NOT_SPECIFIED
    }
}
