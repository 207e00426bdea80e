/*
 * Lists the four profile operations with their wire names. fromRawName matches a name exactly and
 * returns null otherwise.
 */
package com.obsalio

enum class NMProfileOperation(val rawName: String) {
    ADD(rawName = "ADD"),
    REMOVE(rawName = "REMOVE"),
    SET(rawName = "SET"),
    UNSET(rawName = "UNSET");

    companion object {
        @JvmStatic
        fun fromRawName(rawName: String) = values().find { it.rawName == rawName }
    }
}
