/*
 * Reports an action on a view by its code and action type, each null until set.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class ViewActionEvent : ObsalioEvent() {
    @SerializedName("ea")
    @Expose
    private var code: String? = null

    @SerializedName("ed")
    @Expose
    private var actionType: Int? = null

    override fun eventCode(): String {
        return "n:va"
    }

    fun setCode(code: String) {
        this.code = code
    }

    /**
     * Stores the enum's integer value rather than its name, so the JSON carries a number; for
     * example, CHECKBOX becomes 1.
     */
    fun setActionType(actionType: ViewActionType) {
        this.actionType = actionType.value
    }
}
