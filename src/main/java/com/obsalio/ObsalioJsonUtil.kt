/*
 * Converts between org.json values and plain Kotlin strings and maps, and merges one JSON object
 * into another. Both org.json and Gson objects are supported. Every converter returns null for a
 * null input instead of an empty result. The merge methods change their target in place and return
 * nothing.
 */
package com.obsalio

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

object ObsalioJsonUtil {
    @JvmStatic
    fun getStringListFromJsonArray(jsonArray: JSONArray?): List<String>? {
        if (jsonArray == null) return null

        // Any getString failure throws, so one bad element aborts the whole list rather than
        // skipping that element.
        return (0 until jsonArray.length()).mapTo(
            ArrayList(jsonArray.length())
        ) { jsonArray.getString(it) }
    }

    @JvmStatic
    fun getMapFromJsonObject(jsonObject: JSONObject?): Map<String, String>? {
        if (jsonObject == null) return null

        val resultMap = HashMap<String, String>(jsonObject.length())
        val keys: Iterator<String> = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // An exception from getString propagates, so the caller never gets a partial map.
            val value = jsonObject.getString(key)
            resultMap[key] = value
        }
        return resultMap
    }

    @JvmStatic
    fun getJsonObjectFromMap(map: Map<String, String>?): JSONObject? {
        if (map == null) return null

        val resultJsonObject = JSONObject()

        map.entries.forEach { resultJsonObject.put(it.key, it.value) }

        return resultJsonObject
    }

    @JvmStatic
    fun mergeJsonObjects(objectToMergeOn: JSONObject, objectToMerge: JSONObject) {
        val keys: Iterator<String> = objectToMerge.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = objectToMerge[key]
            // put replaces an existing value, so on a shared key objectToMerge wins.
            objectToMergeOn.put(key, value)
        }
    }

    @JvmStatic
    fun mergeJsonObjects(merge: JsonObject?, into: JsonObject) {
        // add replaces any member of into with the same key, so on a collision the values from
        // merge win.
        merge!!.entrySet().forEach { into.add(it.key, it.value) }
    }
}
