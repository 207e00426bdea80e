/*
 * Holds a pending change to one profile attribute as a list of change requests; set and unset each
 * replace the list with a single request.
 */
package com.obsalio

import com.obsalio.core.NMSDKModule

open class NMProfileAttribute<T>(
        var nmProfileAttributeChangeRequests: MutableList<NMProfileAttributeChangeRequest<T>> = mutableListOf())
    : BaseModel() {

    fun set(value: T?) {
        // A null value is logged and ignored, leaving earlier requests unchanged; unset clears
        // instead.
        if (value == null) {
            NMSDKModule.logger.d("ignore NMProfileAttribute::set. value is null")
            return
        }
        val request = NMProfileAttributeChangeRequest<T>(value, NMProfileOperation.SET)
        this.nmProfileAttributeChangeRequests = mutableListOf(request)
    }

    fun unset() {
        val request = NMProfileAttributeChangeRequest<T>(null, NMProfileOperation.UNSET)
        this.nmProfileAttributeChangeRequests = mutableListOf(request)
    }
}
