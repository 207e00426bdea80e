/*
 * Lets Gson turn a Bundle into a JSON object and back. create returns an adapter only for Bundle
 * types. Writing goes through toJson, which recurses into nested Bundles and hands every other
 * value to Gson; reading goes through toBundle, which picks a put method from each JSON kind.
 * Types do not survive a round trip exactly: numbers come back as Long or Double, nulls as String,
 * and arrays as their JSON text.
 */
package com.obsalio

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Writes a Bundle as a JSON object of its entries and reads it back (GsonUtil.gsonForBundle), so
 * that a push's Bundle can travel as text, e.g. in a Worker's input data. Nested Bundles become
 * nested objects; other values are written through their own type.
 */
class BundleTypeAdapterFactory : TypeAdapterFactory {

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Returning null tells Gson this factory has no adapter for the type, so Gson asks the
        // next factory.
        if (!Bundle::class.java.isAssignableFrom(type.rawType)) return null
        // Values pass as JsonElement trees, so a single adapter handles any nesting depth.
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        return object : TypeAdapter<Bundle>() {
            override fun write(out: JsonWriter, value: Bundle?) {
                if (value == null) out.nullValue() else elementAdapter.write(out, toJson(gson, value))
            }

            override fun read(reader: JsonReader): Bundle? {
                val json = elementAdapter.read(reader)
                // A top-level JSON null, or any non-object such as an array, reads as a null
                // Bundle.
                return if (json != null && json.isJsonObject) toBundle(json.asJsonObject) else null
            }
        } as TypeAdapter<T>
    }

    private fun toJson(gson: Gson, bundle: Bundle): JsonObject {
        val json = JsonObject()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            // Gson turns a null value into JsonNull, so a key with a null value is kept in the
            // output.
            json.add(key, if (value is Bundle) toJson(gson, value) else gson.toJsonTree(value))
        }
        return json
    }

    private fun toBundle(json: JsonObject): Bundle {
        val bundle = Bundle()
        // Arrays fall through to the last branch and are stored as their JSON text; for example,
        // [1,2] becomes the String "[1,2]".
        for ((key, value) in json.entrySet()) {
            when {
                value.isJsonObject -> bundle.putBundle(key, toBundle(value.asJsonObject))
                // Whatever type the value had before, it comes back as a null String.
                value.isJsonNull -> bundle.putString(key, null)
                value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> bundle.putBoolean(key, value.asBoolean)
                value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> {
                    val number = value.asNumber
                    // The choice rests on the number's text: 3 becomes a Long, while 3.0 or 2.5
                    // becomes a Double. An Int that was written out therefore reads back as a
                    // Long.
                    if (number.toString().contains('.')) bundle.putDouble(key, number.toDouble())
                    else bundle.putLong(key, number.toLong())
                }
                // Any remaining primitive is a string.
                value.isJsonPrimitive -> bundle.putString(key, value.asString)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
