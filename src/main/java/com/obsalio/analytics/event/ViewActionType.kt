/*
 * Maps view action kinds to the integers that the action events serialize.
 */
package com.obsalio.analytics.event

internal enum class ViewActionType(val value: Int) {
    UNKNOWN(-1),
    BUTTON(0),
    CHECKBOX(1),
    PICKER(2),
    SWITCH(3),
    TEXT(4),
    RADIO(5),
    VIEW(6),
    DATE_PICKER(7),
    SEEK_BAR(8),
    STEPPER(9),
    PAGE_CONTROL(10),
    LIST_VIEW(11),
    RECYCLER_VIEW(12);

    companion object {
        // Unmatched or null values map to UNKNOWN
        fun fromValue(value: Int?): ViewActionType {
            // The search returns the first match, so the values must stay unique. For example,
            // fromValue(12) gives RECYCLER_VIEW and fromValue(13) gives UNKNOWN.
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
