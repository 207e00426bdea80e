package com.obsalio

/**
 * Setting a Gender for the user.
 */
enum class Gender(val key: Int) {
    MALE(0),
    FEMALE(1),
    NOT_SPECIFIED(2);

    companion object {
        @JvmStatic
        fun fromKey(key: Int): Gender {
            // Unknown keys fall back to NOT_SPECIFIED instead of throwing.
            return entries.firstOrNull { it.key == key } ?: NOT_SPECIFIED
        }
    }
}
