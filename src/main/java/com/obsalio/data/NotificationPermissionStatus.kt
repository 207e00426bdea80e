/*
 * Notification permission states; each type string matches its constant's name.
 */
package com.obsalio.data

public enum class NotificationPermissionStatus(public val type: String) {
    BLOCKED("BLOCKED"),
    DENIED("DENIED"),
    GRANTED("GRANTED"),
    NOT_DETERMINED("NOT_DETERMINED")
}
