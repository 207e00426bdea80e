package com.obsalio.events.media

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * ObsalioEventContentRate gives publishers a way to measure how users are interested with the content.
 *
 */
open class ObsalioEventContentRate : ObsalioEventContent {
    /**
     * Stays null unless a rating is given.
     */
    @SerializedName("eo")
    @Expose
    private var rating: Int? = null

    constructor(content: ObsalioContent) : super(content) {}
    /**
     * Sets the rating directly.
     */
    constructor(content: ObsalioContent, rating: Int) : super(content) {
        this.rating = rating
    }

    protected override fun eventCode(): String {
        return EVENT_CODE
    }

    /**
     * Passing null clears the rating.
     */
    open fun setRating(rating: Int?) {
        this.rating = rating
    }

    companion object {
        const val EVENT_CODE = "n:rc"
    }
}
