/*
 * Pairs a possibly null value with a profile operation, and Gson serializes the two under the keys
 * held in the companion constants.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NMProfileAttributeChangeRequest<T>(
    @SerializedName(VALUE_KEY)
    @Expose
    val value: T?,
    @SerializedName(OPERATION_KEY)
    @Expose
    val operation: NMProfileOperation
) {
    companion object {
        const val VALUE_KEY = "value"
        const val OPERATION_KEY = "opr"
    }
}
