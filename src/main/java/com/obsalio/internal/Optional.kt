/*
 * Wraps a value that may be null; the private constructor leaves fromNullable as the only way to
 * build one.
 */
package com.obsalio.internal

/**
 * A value that may be absent. A null Optional field means "not set" and is left out of a request;
 * an empty one means "cleared" and is sent as null (GsonUtil.OptionalTypeAdapter).
 */
class Optional<T> private constructor(private val value: T?) {

    val isPresent: Boolean
        get() = value != null

    /**
     * Throws when empty, so check isPresent first or call orNull.
     */
    fun get(): T = value ?: throw NoSuchElementException("Optional is empty")

    fun orNull(): T? = value

    companion object {
        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> = Optional(value)
    }
}
