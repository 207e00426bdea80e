/*
 * Inbox filter statuses whose codes are single bits, so a mask test works: 7 AND 4 is 4, 2 AND 4
 * is 0.
 */
package com.obsalio.data

/**
 * Inbox message status, as sent under "st". Each code is the matching status bit of
 * ObsalioPushObject (STATUS_READ 1, STATUS_UNREAD 2, STATUS_DELETED 4), and [STATUS_ALL] is the
 * three bits together.
 */
public enum class NMInboxStatus(public val code: Int) {
    STATUS_READ(1),
    STATUS_UNREAD(2),
    STATUS_DELETED(4),
    STATUS_ALL(7)
}
