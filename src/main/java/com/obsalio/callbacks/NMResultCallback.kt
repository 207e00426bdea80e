/*
 * Generic over the result type T; a fun interface, so a lambda taking the result and the error
 * serves.
 */
package com.obsalio.callbacks

import com.obsalio.ObsalioError

/**
 * Told the result of a call on Obsalio (the user's segments, a permission, category preferences,
 * coupons): the result, or null with the error.
 */
fun interface NMResultCallback<T> {
    fun onResult(result: T?, error: ObsalioError?)
}
