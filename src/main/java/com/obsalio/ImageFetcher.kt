package com.obsalio

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obsalio.core.util.GlideUtil

import java.util.concurrent.atomic.AtomicInteger


/**
 * Downloads images through [Glide] and clears its memory and disk caches.
 */
internal class ImageFetcher {

    /**
     * Taken once at construction; fetchImagesInBatch uses its own context parameter instead.
     */
    private val context: Context = NMMainModule.context

    fun interface AllCompletedListener {
        fun onCompleted()
    }

    /**
     * Clears the memory cache of [Glide] and schedules clearing of its disk cache.
     *
     * @param pictureUrl not used.
     */
    fun clearCache(pictureUrl: String?) {
        // Glide requires clearMemory on the main thread, so it is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Glide.get(context).clearMemory()
            // The disk cache is cleared in a worker because Glide forbids clearDiskCache on the
            // main thread.
            DiskCleanerWorker.createAndStart(context)
        }
    }

    /**
     * Download the picture form given URL, if not already in the cache of disk or memory.
     *
     * @param pictureUrl path of the file.
     */
    fun fetchLargeIcon(pictureUrl: String?, resultListener: RequestListener<Bitmap>?) = fetch(pictureUrl, resultListener)

    /**
     * Download the picture form given URL, if not already in the cache of disk or memory.
     *
     * @param pictureUrl path of the file.
     */
    fun fetchBigPicture(pictureUrl: String?, resultListener: RequestListener<Bitmap>?) = fetch(pictureUrl, resultListener)

    /**
     * Download the picture form given URL, if not already in the cache of disk or memory.
     *
     * @param pictureUrl path of the file.
     */
    fun fetchInAppMessagePicture(pictureUrl: String?, resultListener: RequestListener<Bitmap>?) = fetch(pictureUrl, resultListener)

    /**
     * Download the picture form given URL, of objects if not already in the cache of disk or memory.
     *
     * @param pictureList List of objects, that includes picture urls.
     */
    fun fetchSliderPictures(pictureList: List<ObsalioCarouselObject>?, allCompletedListener: AllCompletedListener?) = fetchImagesInBatch(context, pictureList, allCompletedListener)

    /**
     * Download the picture form given URL, of objects if not already in the cache of disk or memory.
     *
     * @param pictureList List of objects, that includes picture urls.
     */
    fun fetchCarouselPictures(pictureList: List<ObsalioCarouselObject>?, allCompletedListener: AllCompletedListener?) = fetchImagesInBatch(context, pictureList, allCompletedListener)

    /**
     * Download the picture form given URL, of objects if not already in the cache of disk or memory.
     *
     * @param pictureList List of objects, that includes picture urls.
     */
    fun fetchProductDiscoveryPictures(pictureList: List<ObsalioCarouselObject>?, allCompletedListener: AllCompletedListener?) = fetchImagesInBatch(context, pictureList, allCompletedListener)

    /**
     * Download the picture form given URL, if not already in the cache of disk or memory.
     *
     * @param pictureUrl path of the file.
     */
    fun fetch(pictureUrl: String?, resultListener: RequestListener<Bitmap>?) {
        GlideUtil.downloadImageWithListener(context, pictureUrl, resultListener)
    }

    fun fetchImagesInBatch(context: Context?, pictureList: List<ObsalioCarouselObject>?, allCompletedListener: AllCompletedListener?) {
        // A null or empty list calls onCompleted right away, on the caller's thread.
        pictureList?.takeIf { it.isNotEmpty() }?.let {
            // Counter starts at the item count; every outcome, success or failure, decrements it
            // once.
            with(AtomicInteger(it.size)) {
                it.forEach { item ->
                    GlideUtil.downloadImageWithListener(context, item.picturePath, object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                            // A failure still counts as done, so the listener fires once all items
                            // settle.
                            if (decrementAndGet() == 0) allCompletedListener?.onCompleted()
                            // Returning false lets Glide go on to notify the target as usual.
                            return false
                        }
                        override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            // Only the call that brings the counter to zero invokes onCompleted,
                            // so it runs once per batch.
                            if (decrementAndGet() == 0) allCompletedListener?.onCompleted()
                            return false
                        }
                    })
                }
            }
        } ?: allCompletedListener?.onCompleted()
    }

    /**
     * Worker class for clearing disk.
     */
    internal class DiskCleanerWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
        companion object {
            /**
             * Enqueues a worker that clears the disk cache and returns its request id.
             */
            @JvmStatic
            fun createAndStart(context: Context): String {
                // Each call enqueues a new one-time request; repeated calls are not merged.
                val request = OneTimeWorkRequestBuilder<DiskCleanerWorker>().build()
                WorkManager.getInstance(context).enqueue(request)
                // The id is returned as a string so callers can track the queued request.
                return request.id.toString()
            }
        }

        /**
         * Clears the disk cache, used by [Glide].
         */
        override fun doWork(): Result {
            // Runs on WorkManager's background thread, where clearDiskCache is allowed.
            Glide.get(applicationContext).clearDiskCache()
            return Result.success()
        }
    }
}
