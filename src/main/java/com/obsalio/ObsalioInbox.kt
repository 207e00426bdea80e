/*
 * Holds one paged inbox listing built from repeated fetches of the same filter. Each successful
 * response appends push objects, replaces the per-status counts and writes the next paging
 * parameters into the shared filter, so pages have to be fetched in order. updateStatus sends a
 * status change and, only on success, adjusts the counts and the local objects in place. Counts
 * are a JSON object keyed by the status flag as a decimal string, and countForStatus sums the
 * entries whose flag overlaps a mask.
 */
package com.obsalio

import com.google.gson.JsonObject
import com.obsalio.core.network.RequestSender
import com.obsalio.core.network.ResponseBase
import com.obsalio.inbox.ResponseInboxFetch

class ObsalioInbox internal constructor(
    private val requestSender: RequestSender,
    private val filter: ObsalioInboxFilter
) {
    /**
     * Grows with every fetched page and is never cleared; only updateStatus removes entries.
     */
    private val pushObjects: MutableList<ObsalioPushObject> = ArrayList()
    /**
     * Stays null until a response carries counts or an updateStatus call succeeds.
     */
    private var counts: JsonObject? = null
    /**
     * Starts true so that the first fetch is sent; it turns false after a page that returns no
     * paging parameters.
     */
    private var hasNext = true

    private fun fetch(callback: ObsalioInboxFetchCallback) {
        requestSender.sendRequestInboxFetch(filter) { response, error ->
            handleResponse(response, error, callback)
        }
    }

    private fun handleResponse(
        response: ResponseBase?,
        error: ObsalioError?,
        callback: ObsalioInboxFetchCallback
    ) {
        // On failure, objects, counts and paging stay unchanged, so the next call requests the
        // same page again.
        if (response == null) {
            callback.onFetchInbox(this, error)
            return
        }

        val fetchResponse = response as ResponseInboxFetch
        val newCounts: JsonObject? = fetchResponse.counts
        if (newCounts != null) {
            counts = newCounts
            // Objects held from earlier pages are added to the incoming counts, which are the same
            // object just stored: for example, counts {"1":5} and two held objects with status 1
            // give {"1":7}.
            if (!pushObjects.isEmpty()) {
                for (pushObject in pushObjects) {
                    val key = pushObject.inboxStatus.toString()
                    val old: Int =
                        if (newCounts.has(key)) newCounts.get(key).asInt else 0
                    newCounts.addProperty(key, old + 1)
                }
            }
        }

        val newObjects = fetchResponse.pushObjects
        if (newObjects != null) {
            pushObjects.addAll(newObjects)
        }

        val newParams = fetchResponse.pagingParams
        // Null paging parameters mark the last page and are also written to the filter, which
        // clears its cursor.
        hasNext = (newParams != null)
        filter.setPagingParams(newParams)

        callback.onFetchInbox(this, null)
    }

    internal fun fetchFirstPage(callback: ObsalioInboxFetchCallback) {
        fetch(callback)
    }

    fun fetchNextPage(callback: ObsalioInboxFetchCallback) {
        if (hasNext) {
            fetch(callback)
        } else {
            callback.onFetchInbox(this, ObsalioError.inboxDoesNotHaveNextPageInstance())
        }
    }

    fun updateStatus(
        pushObjectList: List<ObsalioPushObject>?, inboxStatus: Int,
        callback: ObsalioInboxStatusCallback
    ) {
        if (pushObjectList == null || pushObjectList.isEmpty()) {
            callback.onSetStatusInbox(ObsalioError.invalidParametersInstance())
            return
        }
        // Validate InboxStatus is only one flag.
        val isValidFlag =
            inboxStatus != 0 && (inboxStatus and -inboxStatus) == inboxStatus
        if (!isValidFlag) {
            callback.onSetStatusInbox(ObsalioError.invalidParametersInstance())
            return
        }

        requestSender.sendRequestInboxSetStatus(pushObjectList, inboxStatus) { response, error ->
            if (error == null) {
                // Creates empty counts if none exist yet, so the decrements below can drop below
                // zero.
                val counts = this.counts ?: JsonObject().also { this.counts = it }
                // If the new status is inside the filter mask, the objects stay in the list under
                // their new status; otherwise they are removed from it.
                val statusInFilter = (filter.status and inboxStatus) != 0
                for (pushObject in pushObjectList) {
                    val key = pushObject.inboxStatus.toString()
                    val old: Int =
                        if (counts.has(key)) counts.get(key).asInt else 0
                    // Each object's previous status loses one count before the object is
                    // relabeled.
                    counts.addProperty(key, old - 1)

                    if (statusInFilter) {
                        pushObject.inboxStatus = inboxStatus
                    }
                }

                if (statusInFilter) {
                    val key = inboxStatus.toString()
                    val old: Int = if (counts.has(key)) counts.get(key).asInt else 0
                    // Example: two objects moved from status 1 to 2 with filter 3 leave "1" lower
                    // by 2 and "2" higher by 2.
                    counts.addProperty(key, old + pushObjectList.size)
                } else {
                    // Counts for the new status are not raised here, because those objects no
                    // longer match the filter.
                    this.pushObjects.removeAll(pushObjectList)
                }
            }
            // Called on success and on failure; after an error the local state is untouched.
            callback.onSetStatusInbox(error)
        }
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun pushObjects(): List<ObsalioPushObject> {
        val pushObjects = ArrayList<ObsalioPushObject>()
        pushObjects.addAll(this.pushObjects)
        return pushObjects
    }

    fun countForStatus(status: Int): Int {
        if (counts == null) {
            return 0
        }
        var count = 0
        // Keys are parsed back to Int; for a mask of 3, the entries "1" and "2" are added
        // together.
        for ((inboxStatusStr, value) in counts!!.entrySet()) {
            val inboxStatus = inboxStatusStr.toInt()
            if ((status and inboxStatus) != 0) {
                count += value.asInt
            }
        }
        return count
    }

    fun hasNextPage(): Boolean {
        return hasNext
    }

    interface ObsalioInboxFetchCallback {
        fun onFetchInbox(obsalioInbox: ObsalioInbox?, error: ObsalioError?)
    }

    interface ObsalioInboxStatusCallback {
        fun onSetStatusInbox(error: ObsalioError?)
    }
}
