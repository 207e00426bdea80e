/*
 * Persists StorageObject instances in a Room table as encrypted Gson JSON plus an encrypted class
 * name, and rebuilds them later. The public fetchObjects, saveObject and removeObject calls only
 * queue work on one single-thread executor, so database access runs off the caller's thread and in
 * submission order. On fetch, each row is decrypted and rebuilt reflectively from its stored class
 * name, and rows that cannot be rebuilt are deleted. Failures are logged rather than thrown to
 * callers.
 */
package com.obsalio

import com.google.gson.Gson
import com.obsalio.EncryptionUtil.decrypt
import com.obsalio.EncryptionUtil.encrypt
import com.obsalio.NMMainModule.getContext
import com.obsalio.NMRoom.Request
import com.obsalio.NMSDKModule.getLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class RoomPersistenceAdapter {

    /**
     * One worker thread runs queued tasks in order, so a save queued before a fetch has finished
     * before that fetch starts.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val obsalioRoomDao: NMRoomUtil

    private val gson: Gson = GsonUtil.gsonForStorage()

    /**
     * Runs on the executor thread; returns null only when the query itself throws, while an empty
     * table gives an empty list.
     */
    private fun fetchObjectsInDatabase(): List<StorageObject>? {
        return try {
            val requestList: MutableList<StorageObject> = ArrayList()

            val list = obsalioRoomDao.getAllRequests(System.currentTimeMillis())

            // Decrypt and filter requests
            for (request in list) {
                try {
                    val json = decrypt(request.data)
                    val classs = decrypt(request.className)
                    // The class is loaded by name, so if a stored name no longer resolves, forName
                    // throws and that row is deleted below.
                    val clazz = Class.forName(classs)
                    val obj = gson.fromJson(json, clazz) as StorageObject
                    // storageId and timestamp are overwritten from the row itself, so removeObject
                    // can later match this exact row.
                    obj.storageId = request.id
                    obj.timestamp = request.timestamp
                    requestList.add(obj)
                } catch (e: Throwable) {
                    // delete from db if unable to decrypt
                    removeObjectFromDatabase(
                        request.id,
                        request.timestamp,
                        request.className
                    )
                    getLogger().d("Failed to decrypt request with id \"" + request.id + "\". Removed from database.")
                }
            }
            requestList
        } catch (t: Throwable) {
            getLogger().d("Fetch query failed.")
            null
        }
    }

    private fun insertObjectToDatabase(obj: StorageObject) {
        // Objects carrying a storageId other than -1, such as those rebuilt by a fetch with their
        // row id, are skipped so the same row is not written twice.
        if (obj.storageId != -1L) return
        try {

            val json = gson.toJson(obj)
            val encrypted = encrypt(json)
            // The class name is stored alongside the JSON so a fetch can rebuild the right
            // subclass.
            val className = encrypt(obj.javaClass.name)
            obsalioRoomDao.insertRequest(
                Request(
                    0,

                    encrypted, className, obj.timestamp
                )
            )
        } catch (t: Throwable) {
            getLogger().e(t, "Insert object failed for " + obj.javaClass.simpleName + '.')
        }
    }

    /**
     * Exceptions are logged and dropped, so a failed delete inside the fetch loop does not end the
     * loop over the remaining rows.
     */
    private fun removeObjectFromDatabase(storageId: Long, timeStamp: Long, className: String) {
        try {
            obsalioRoomDao.removeObject(storageId, timeStamp, className)
        } catch (e: Exception) {
            getLogger().d("Delete object failed.")
        }
    }

    /**
     * The listener runs on the executor thread, not the caller's, and receives null when the query
     * failed.
     */
    fun fetchObjects(listener: OnFetchCompletedListener) {
        executorService.execute { listener.onFetchCompleted(fetchObjectsInDatabase()) }
    }

    fun saveObject(obj: StorageObject) {
        executorService.execute { insertObjectToDatabase(obj) }
    }

    /**
     * The class name is encrypted before matching because the column holds it in encrypted form.
     */
    fun removeObject(obj: StorageObject) {
        executorService.execute {
            removeObjectFromDatabase(
                obj.storageId, obj.timestamp, encrypt(
                    obj.javaClass.name
                )
            )
        }
    }

    /**
     * Fetch listener
     */
    internal interface OnFetchCompletedListener {
        fun onFetchCompleted(list: List<StorageObject>?)
    }

    init {
        // The DAO is resolved once at construction, so getContext must already return a usable
        // context when this adapter is created.
        obsalioRoomDao = NMRoom.getDatabase(getContext()).obsalioRoomDao()
    }
}
