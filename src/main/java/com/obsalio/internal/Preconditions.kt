/*
 * Null checks that either return the reference with a non-null type or throw NullPointerException.
 */
package com.obsalio.internal

internal object Preconditions {

    @JvmStatic
    fun <T : Any> checkNotNull(reference: T?): T = reference!!

    @JvmStatic
    fun <T : Any> checkNotNull(reference: T?, errorMessage: String?): T {
        if (reference == null) {
            throw NullPointerException(errorMessage)
        }
        return reference
    }
}
