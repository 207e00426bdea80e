/*
 * Collects link-tracking campaign attributes through setters into private fields, each serialized
 * under its short key. Every field starts null and accepts null, so any subset may be sent.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class NMLinkTrackEvent : ObsalioEvent() {
    @SerializedName("eg")
    private var source: String? = null

    /**
     * Other events reuse "ea" for different fields, so a key's meaning depends on the event code.
     */
    @SerializedName("ea")
    private var campaignId: String? = null

    @SerializedName("eb")
    private var campaignName: String? = null

    @SerializedName("et")
    private var medium: String? = null


    override fun eventCode(): String {
        return EVENT_CODE
    }

    fun setSource(source: String?) {
        this.source = source
    }

    fun setCampaignId(campaignId: String?) {
        this.campaignId = campaignId
    }

    fun setCampaignName(campaignName: String?) {
        this.campaignName = campaignName
    }

    fun setMedium(medium: String?) {
        this.medium = medium
    }

    companion object {
        private const val EVENT_CODE = "n:lc"
    }
}
