package com.obsalio

/**
 * Internal event.
 */
enum class GeofenceEventType {
    /**
     * Declared order sets each ordinal; reordering changes ordinals of existing constants.
     */
    EXIT,
    ENTER
}
