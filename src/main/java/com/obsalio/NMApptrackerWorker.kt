/*
 * Runs a one-off background WorkManager job that derives an updated list from the stored tracked
 * app list and sends it only when that list is not empty. createAndStart stores any list from the
 * session init response before it enqueues the job, so the worker reads that list when it runs.
 */
package com.obsalio

import android.content.Context

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obsalio.core.NMSDKModule
import com.obsalio.core.session.ResponseSessionInit

/**
 * This worker sends the updated 'tracked app list' in the background.
 */
class NMApptrackerWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val stateManager = NMSDKModule.stateManager
    private val requestSender = NMSDKModule.requestSender

    override fun doWork(): Result {
        val appTrackedList = stateManager.appTrackedList
        val updatedTrackedAppList = stateManager.getUpdatedTrackedAppList(appTrackedList)

        if (updatedTrackedAppList.isNotEmpty()) {
            requestSender.sendUpdatedAppTrackedList(updatedTrackedAppList)
        }

        // Returns success even when nothing was sent, so WorkManager does not retry the job.
        return Result.success()
    }

    companion object {

        fun createAndStart(context: Context, responseSessionInit: ResponseSessionInit?): String {

            // A null response, config or list leaves the stored list as it was.
            responseSessionInit?.appConfig?.appTrackedList?.let {
                NMSDKModule.stateManager.putAppTrackedList(it)
            }

            val workRequest = OneTimeWorkRequest.Builder(NMApptrackerWorker::class.java)
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)

            // Callers get the WorkManager request id as a string, which can be used to observe or
            // cancel the job.
            return workRequest.id.toString()
        }
    }
}
