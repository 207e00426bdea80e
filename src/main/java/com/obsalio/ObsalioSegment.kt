/*
 * A segment with a numeric id and a name, read from JSON keys "id" and "name".
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ObsalioSegment(
    @SerializedName("id")
    @Expose
    val id: Int,

    @SerializedName("name")
    @Expose
    val name: String)
