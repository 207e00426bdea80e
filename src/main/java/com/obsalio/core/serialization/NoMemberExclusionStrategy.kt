/*
 * Gson exclusion strategy that, unless constructed disabled, skips every field lacking a
 * serialized name. Passing true keeps all fields.
 */
package com.obsalio.core.serialization

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.annotations.SerializedName

class NoMemberExclusionStrategy(private val isDisabled: Boolean) : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        return !isDisabled && f.getAnnotation(SerializedName::class.java) == null
    }
}
