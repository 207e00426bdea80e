/*
 * Any Map type, whatever its key and value types, gets a new PolymorphicMapAdapter. Any other type
 * gets null, which tells Gson this factory does not handle it.
 */
package com.obsalio

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

/**
 * Hands out PolymorphicMapAdapter for a field annotated with
 * @JsonAdapter(PolymorphicMapAdapterFactory::class), such as a generic event's attributes.
 */
class PolymorphicMapAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (!Map::class.java.isAssignableFrom(type.rawType)) return null
        return PolymorphicMapAdapter(gson) as TypeAdapter<T>
    }
}
