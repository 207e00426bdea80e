package com.obsalio

/**
 * Internal event.
 */
internal enum class GeofenceEventType {
    /**
     * Declared order sets each ordinal; reordering changes ordinals of existing constants.
     */
    EXIT,
    ENTER
}
