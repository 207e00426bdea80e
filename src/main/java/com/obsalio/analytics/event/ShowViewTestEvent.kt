/*
 * Like the view-shown event, but identifies the view by a path under key "eb". The path stays null
 * until it is set.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class ShowViewTestEvent : ObsalioEvent() {
    @SerializedName("eb")
    @Expose
    private var path: String? = null

    override fun eventCode(): String {
        return "n:shvt"
    }

    fun setPath(path: String) {
        this.path = path
    }
}
