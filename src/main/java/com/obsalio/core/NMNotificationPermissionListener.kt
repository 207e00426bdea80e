/*
 * A fun interface, so a lambda taking the Boolean serves; ObsalioExecutor keeps the current one.
 */
package com.obsalio.core

/**
 * Told once whether notifications are allowed after the SDK asked for the notification
 * permission, either through the system dialog or through the app's notification settings.
 */
fun interface NMNotificationPermissionListener {
    fun onSuccess(isGranted: Boolean)
}
