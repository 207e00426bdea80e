/*
 * Holds install-referrer details as nullable public properties that a caller fills in after
 * construction, each serialized under its short key.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent
import java.util.Date

internal class NMInstallReferrerEvent : ObsalioEvent() {
    /**
     * Unset properties stay null, and Gson leaves them out of the JSON unless serializeNulls is
     * enabled.
     */
    @SerializedName("fg")
    @Expose
    var instantExperienceLaunched: Boolean? = null

    @SerializedName("ef")
    @Expose
    var installVersion: String? = null

    @SerializedName("eg")
    @Expose
    var source: String? = null

    @SerializedName("eh")
    @Expose
    var referrerLink: String? = null

    /**
     * Gson's date handling writes these Date values, so their JSON format depends on how the Gson
     * instance is configured.
     */
    @SerializedName("fi")
    @Expose
    var clickTime: Date? = null

    @SerializedName("fj")
    @Expose
    var installTime: Date? = null

    @SerializedName("ea")
    @Expose
    var campaignId: String? = null

    @SerializedName("eb")
    @Expose
    var campaignName: String? = null

    @SerializedName("et")
    @Expose
    var medium: String? = null

    override fun eventCode(): String {
        return EVENT_CODE
    }

    companion object {
        private const val EVENT_CODE = "n:ir"
    }
}
