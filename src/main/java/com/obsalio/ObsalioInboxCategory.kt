/*
 * Pages through inbox categories the same way ObsalioInbox pages through messages. fetchFirstPage
 * seeds the filter's paging parameters with nId 0. Each successful response appends categories and
 * stores the next parameters in the same filter, and paging ends when a response carries none.
 */
package com.obsalio

import com.google.gson.JsonParser
import com.obsalio.core.network.RequestSender
import com.obsalio.core.network.ResponseBase
import com.obsalio.inbox.ResponseCategoryFetch

class ObsalioInboxCategory internal constructor(
    private val requestSender: RequestSender,
    private val categoryFilter: ObsalioCategoryFilter
) {
    /**
     * Grows with every page; it is not cleared, even when fetchFirstPage is called again.
     */
    private val categories: MutableList<ObsalioCategory> = ArrayList()
    private var hasNext = true

    private fun fetch(callback: ObsalioInboxCategoryCallback) {
        requestSender.sendRequestInboxCategoryCountFetch(categoryFilter) { response, error ->
            handleResponse(
                response,
                error,
                callback
            )
        }
    }

    private fun handleResponse(
        response: ResponseBase?,
        error: ObsalioError?,
        callback: ObsalioInboxCategoryCallback
    ) {
        // On failure, categories and paging are left as they were and the callback receives the
        // error.
        if (response == null) {
            callback.onFetchCategory(this, error)
            return
        }

        val fetchResponse = response as ResponseCategoryFetch
        val newObjects = fetchResponse.categoryCounts
        if (newObjects != null) {
            this.categories.addAll(newObjects)
        }
        val newParams = fetchResponse.pagingParams
        // Null parameters end paging and clear the cursor in the filter.
        hasNext = (newParams != null)
        categoryFilter.setPagingParams(newParams)

        callback.onFetchCategory(this, null)
    }

    internal fun fetchFirstPage(obsalioInboxCategoryCallback: ObsalioInboxCategoryCallback) {
        // Overwrites any earlier cursor, so the first page always starts from nId 0.
        val firstParam = JsonParser().parse("{\"nId\" : 0}").asJsonObject
        categoryFilter.setPagingParams(firstParam)
        fetch(obsalioInboxCategoryCallback)
    }

    fun fetchNextPage(callback: ObsalioInboxCategoryCallback) {
        if (hasNext) {
            fetch(callback)
        } else {
            // No request is sent after the last page; the callback gets an error instead.
            callback.onFetchCategory(this, ObsalioError.inboxDoesNotHaveNextPageInstance())
        }
    }

    fun categories(): List<ObsalioCategory> {
        val categories = ArrayList<ObsalioCategory>()
        categories.addAll(this.categories)
        return categories
    }

    fun hasNextPage(): Boolean {
        return this.hasNext
    }

    interface ObsalioInboxCategoryCallback {
        fun onFetchCategory(obsalioInboxCategory: ObsalioInboxCategory?, error: ObsalioError?)
    }
}
