package com.obsalio.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.ObsalioEvent

/**
 * This event is used for sending search data to user.
 *
 */
public open class ObsalioEventSearch() : ObsalioEvent() {
    /**
     * Search query.
     *
     *
     * Search query in the application.
     *
     */
    @SerializedName("en") @Expose private var query: String? = null

    /**
     * Number of results from the search.
     */
    @SerializedName("ec") @Expose private var resultCount: Int? = null

    /**
     * Contructor.
     *
     * @param query Search query. See [.setQuery].
     * @param resultCount Number of results from the search. See [ObsalioEvent].
     */
    public constructor(query: String, resultCount: Int) : this() {
        // The constructor needs a non-null query and count, but both setters accept null and can
        // clear them later.
        this.query = query
        this.resultCount = resultCount
    }

    /**
     * Here "ec" carries the result count. The same key means the level in the battery event and
     * the count in the purchase event.
     */
    override fun eventCode(): String {
        return EVENT_CODE
    }

    public open fun setQuery(query: String?) {
        this.query = query
    }

    public open fun setResultCount(resultCount: Int?) {
        this.resultCount = resultCount
    }

    public companion object {
        /**
         * The event code.
         * See [ObsalioEventSearch].
         */
        public const val EVENT_CODE: String = "n:sr"
    }
}
