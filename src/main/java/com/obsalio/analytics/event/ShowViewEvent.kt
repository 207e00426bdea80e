/*
 * Reports a shown view by one code under key "ea". The setter rejects null, but the field stays
 * null until it is called.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class ShowViewEvent : ObsalioEvent() {
    @SerializedName("ea")
    @Expose
    private var code: String? = null

    override fun eventCode(): String {
        return "n:shv"
    }

    fun setCode(code: String) {
        this.code = code
    }
}
