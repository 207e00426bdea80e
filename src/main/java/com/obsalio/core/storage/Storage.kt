/*
 * Declares a key-value store: writes with an optional completion callback, typed reads with an
 * optional default, single or multi-key removal, and presence checks.
 */
package com.obsalio.core.storage

import com.obsalio.callbacks.StorageCallback

interface Storage {
    fun put(key: String, value: Any?)

    fun put(key: String, value: Any?, callback : StorageCallback)

    operator fun <T> get(key: String): T?

    operator fun <T> get(key: String, defaultValue: T?): T?

    fun remove(key: String)

    fun remove(vararg keys: String)

    fun contains(key: String): Boolean
}
