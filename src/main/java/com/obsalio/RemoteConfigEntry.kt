/*
 * Gson model of one remote config entry: a raw type string and an untyped value, with the type
 * string turned into a RemoteConfigEntryType when read.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.data.RemoteConfigEntryType

class RemoteConfigEntry {

    @SerializedName("type")
    @Expose
    private val _type = ""
    @SerializedName("value")
    @Expose
    val value: Any = ""

    /**
     * Matching is exact and case-sensitive, so "number", an empty string or a missing type yields
     * UNDEFINED.
     */
    val type: RemoteConfigEntryType
        get() =
            when (_type) {
                "NUMBER" -> RemoteConfigEntryType.NUMBER
                "STRING" -> RemoteConfigEntryType.STRING
                "BOOLEAN" -> RemoteConfigEntryType.BOOLEAN
                else -> RemoteConfigEntryType.UNDEFINED
            }
}
