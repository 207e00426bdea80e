package com.obsalio

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * [ObsalioPrivateEvent]
 * This is used on class only Kotlin library internally
 */
class ObsalioPrivateEvent @VisibleForTesting constructor(
    @SerializedName("ec")
    @Expose
    internal val eventCode: String?,
    @SerializedName("ac")
    @Expose
    internal val attributeCode: String?
) : BaseModel()
