/*
 * Gson adapter for maps with mixed values. Writing serializes each value by its runtime class.
 * Reading rebuilds JSON into plain maps, lists, strings, booleans, and numbers narrowed to Int,
 * Long or Double. Null values are dropped at every level while reading.
 */
package com.obsalio

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class PolymorphicMapAdapter(private val gson: Gson) : TypeAdapter<Map<String, Any>>() {

    override fun write(out: JsonWriter, map: Map<String, Any>?) {
        if (map == null) {
            out.nullValue()
            return
        }

        out.beginObject()

        map.forEach { (key, value) ->
            out.name(key)
            // Passing the runtime class rather than Any lets Gson pick the adapter for the actual
            // value type.
            gson.toJson(value, value.javaClass, out)
        }

        out.endObject()
    }

    override fun read(reader: JsonReader): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()

        // The input must be a JSON object; beginObject throws otherwise.
        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()
            val value = readValue(reader)
            // A null value omits the key, so {"a":null} reads as an empty map.
            value?.let {
                map[name] = it
            }
        }

        reader.endObject()
        return map
    }

    private fun readValue(reader: JsonReader): Any? {
        return when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> {
                // Not sure if number is a type of int or double, so read its string representation
                val nextString = reader.nextString()

                when {
                    // For example, 1.5 and 2E3 both become Double, since the exponent check
                    // ignores case.
                    nextString.contains('.') || nextString.contains('e', true) -> {
                        // Number is decimal type (contains decimal point or exponent eg. 1e7)
                        nextString.toDouble()
                    }
                    else -> {
                        // Number is int type
                        val long = nextString.toLong()

                        when {
                            // For example, 42 becomes Int 42, while 3000000000 exceeds
                            // Int.MAX_VALUE and stays Long; digits beyond the Long range make
                            // toLong throw NumberFormatException.
                            long in Int.MIN_VALUE..Int.MAX_VALUE -> {
                                // Number is int type
                                long.toInt()
                            }
                            else -> {
                                // Number has wide type
                                long
                            }
                        }
                    }
                }
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.BEGIN_ARRAY -> {
                val list = mutableListOf<Any>()
                reader.beginArray()
                while (reader.hasNext()) {
                    val element = readValue(reader)
                    // Nulls are skipped, so [1,null,2] reads as [1,2].
                    if (element != null) {
                        list.add(element)
                    }
                }
                reader.endArray()
                list
            }
            // Nested objects follow the same rules as the top-level read, including dropping null
            // values.
            JsonToken.BEGIN_OBJECT -> {
                val map = mutableMapOf<String, Any>()
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    val value = readValue(reader)
                    value?.let {
                        map[name] = it
                    }
                }
                reader.endObject()
                map
            }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                // Unknown token -> ignore
                reader.skipValue()
                null
            }
        }
    }
}
