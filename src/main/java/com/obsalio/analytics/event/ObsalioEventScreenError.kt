/*
 * Records a screen error as an optional page id, title and message, each set independently through
 * setters and serialized under its short key with a fixed event code.
 */
package com.obsalio.analytics.event

import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

internal class ObsalioEventScreenError : ObsalioEvent() {
    @SerializedName("ee")
    private var pageId: String? = null

    @SerializedName("ea")
    private var errorTitle: String? = null

    @SerializedName("eb")
    private var errorMessage: String? = null

    override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Passing null clears a value that was set earlier.
     */
    fun setPageId(pageId: String?) {
        this.pageId = pageId
    }

    fun setErrorTitle(errorTitle: String?) {
        this.errorTitle = errorTitle
    }

    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    companion object {
        private const val EVENT_CODE = "n:see"
    }
}
