/*
 * Persisted objects carry a row id, INVALID_ID until saved, and a timestamp.
 */
package com.obsalio.core.storage

interface StorageObject {

    var storageId: Long
    var timestamp: Long

    companion object {
        const val INVALID_ID = -1L
    }
}
