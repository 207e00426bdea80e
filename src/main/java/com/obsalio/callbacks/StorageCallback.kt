/*
 * A fun interface, so a lambda taking the Boolean serves.
 */
package com.obsalio.callbacks

/**
 * Told whether a storage write was committed.
 */
fun interface StorageCallback {
    fun onComplete(isSuccessful: Boolean)
}
