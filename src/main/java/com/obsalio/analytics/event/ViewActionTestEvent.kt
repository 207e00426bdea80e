/*
 * Like the view-action event, but identifies the view by a path under key "eb" rather than a code.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class ViewActionTestEvent : ObsalioEvent() {
    @SerializedName("eb")
    @Expose
    private var path: String? = null

    @SerializedName("ed")
    @Expose
    private var actionType: Int? = null

    override fun eventCode(): String {
        return "n:vat"
    }

    fun setPath(path: String) {
        this.path = path
    }

    /**
     * Keeps only the numeric value. ViewActionType.fromValue maps it back; for example, 2 gives
     * PICKER.
     */
    fun setActionType(actionType: ViewActionType) {
        this.actionType = actionType.value
    }
}
