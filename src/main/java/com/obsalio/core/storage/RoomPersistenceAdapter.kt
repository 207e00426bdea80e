/*
 * Persists StorageObject instances as encrypted JSON rows and reads them back. Every database call
 * runs on one background thread, so calls run in the order they are submitted. Saving serializes
 * the object with Gson, encrypts both the JSON and the class name, and stores the new row id on
 * the object. Fetching decrypts each row, rebuilds the object by reflection from its class name,
 * and restores its id and timestamp. Rows that fail to decode are deleted during the fetch, and
 * results reach callers only through the listener.
 */
package com.obsalio.core.storage

import com.google.gson.Gson
import com.obsalio.NMMainModule
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.EncryptionUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RoomPersistenceAdapter {
    private val executorService: ExecutorService
    private val obsalioRoomDao: NMRoomUtil
    private val gson: Gson

    fun interface OnFetchCompletedListener {
        fun onFetchCompleted(storageObjects: List<StorageObject>?)
    }

    init {
        executorService = Executors.newSingleThreadExecutor()
        obsalioRoomDao = NMRoom.getDatabase(NMMainModule.context).obsalioRoomDao()
        gson = GsonUtil.gsonForStorage()
    }

    /**
     * Returns null if the query or a cleanup delete throws. Otherwise it returns a list in
     * ascending row id order, possibly empty, that leaves out rows that could not be decoded.
     */
    private fun fetchObjectsInDatabase(): List<StorageObject>? {
        val objects = ArrayList<StorageObject>()

        // Fetch data from database.
        val requests: List<NMRoom.Request>
        requests = try {
            // Only rows stamped strictly before the current time are returned, so a row saved with
            // a future timestamp stays hidden until that moment passes.
            obsalioRoomDao.getAllRequests(System.currentTimeMillis())
        } catch (e: Throwable) {
            NMSDKModule.logger.e(e, "Fetch query failed.")
            return null
        }

        // Decrypt data.
        var decryptObject: StorageObject?
        for (request in requests) {
            try {
                val decryptData = EncryptionUtil.decrypt(request.data)
                val decryptClassName = EncryptionUtil.decrypt(request.className)
                // The stored class name selects the concrete type Gson builds. A class that can no
                // longer be loaded makes this throw, which sends the row to the deletion branch.
                val cls = Class.forName(decryptClassName)
                decryptObject = gson.fromJson(decryptData, cls) as StorageObject?
                decryptObject!!.storageId = request.id
                decryptObject.timestamp = request.timestamp
                objects.add(decryptObject)
            } catch (e: Throwable) {
                try {
                    //If the object cannot be decrypted, it is removed from database.
                    removeObjectFromDatabase(request.id, request.timestamp, request.className)
                    NMSDKModule.logger.e(e, "Failed to decrypt request with id \"" + request.id + "\". Removed from database.")
                } catch (t: Throwable) {
                    NMSDKModule.logger.e(t, "Fetch query failed.")
                    return null
                }
            }
        }
        return objects
    }

    private fun insertObjectToDatabase(obj: StorageObject) {
        //If the object is already in the database before, do nothing.
        if (obj.storageId != StorageObject.INVALID_ID) {
            return
        }
        try {
            val className = obj.javaClass.name
            val requestJsonText = gson.toJson(obj)
            val encryptedJsonText = EncryptionUtil.encrypt(requestJsonText)
            val encryptedClassName = EncryptionUtil.encrypt(className)
            val request = NMRoom.Request(
                id = 0L,
                data = encryptedJsonText,
                className = encryptedClassName,
                timestamp = obj.timestamp
            )
            // The new row id is written back to obj: removal matches by it, since the encrypted
            // class name differs on every encryption (random nonce).
            obj.storageId = obsalioRoomDao.insertRequest(request)
        } catch (e: Throwable) {
            NMSDKModule.logger.e(e, "Insert object failed for " + obj.javaClass.simpleName + '.')
        }
    }

    private fun removeObjectFromDatabase(storageId: Long, timestamp: Long, className: String) {
        try {
            obsalioRoomDao.removeObject(storageId, timestamp, className)
        } catch (e: Exception) {
            NMSDKModule.logger.e(e, "Delete object failed.")
        }
    }

    fun fetchObjects(listener: OnFetchCompletedListener) {
        // The listener runs on the executor thread, not on the caller's thread, and receives null
        // when fetching failed.
        executorService.execute { listener.onFetchCompleted(fetchObjectsInDatabase()) }
    }

    fun saveObject(obj: StorageObject) {
        // storageId stays INVALID_ID until this task runs. A removeObject submitted right after is
        // queued behind it, so it reads the new id.
        executorService.execute { insertObjectToDatabase(obj) }
    }

    fun removeObject(obj: StorageObject) {
        executorService.execute {
            //Encrypt className
            val storageId = obj.storageId
            val timestamp = obj.timestamp
            val className = obj.javaClass.name
            val encryptedClassName = EncryptionUtil.encrypt(className)
            removeObjectFromDatabase(storageId, timestamp, encryptedClassName)
        }
    }
}
