/*
 * Queues add and remove requests for a collection-typed profile attribute by appending them to the
 * change-request list inherited from NMProfileAttribute. Null entries are dropped before anything
 * is queued.
 */
package com.obsalio

import com.obsalio.core.NMSDKModule

class NMProfileAttributeCollection<T : Collection<*>>(
    nmProfileAttributeChangeRequests: MutableList<NMProfileAttributeChangeRequest<T>> = mutableListOf()
) : NMProfileAttribute<T>(nmProfileAttributeChangeRequests) {

    fun add(value: T?) {
        val filteredValue = value?.filterNotNull()

        // A null collection, or one like listOf(null) that filters to empty, is logged and queues
        // nothing.
        if (filteredValue.isNullOrEmpty()) {
            NMSDKModule.logger.d("ignore NMProfileAttributeCollection::add. value is ${if (filteredValue == null) "null" else "empty"}")
            return
        }

        nmProfileAttributeChangeRequests.add(NMProfileAttributeChangeRequest(filteredValue as T, NMProfileOperation.ADD))
    }

    fun remove(value: T?) {
        val filteredValue = value?.filterNotNull()

        if (filteredValue.isNullOrEmpty()) {
            NMSDKModule.logger.d("ignore NMProfileAttributeCollection::remove. value is ${if (filteredValue == null) "null" else "empty"}")
            return
        }

        // Each call appends a separate REMOVE entry, and earlier ADD entries for the same values
        // stay in the list.
        nmProfileAttributeChangeRequests.add(NMProfileAttributeChangeRequest(filteredValue as  T, NMProfileOperation.REMOVE))
    }
}
