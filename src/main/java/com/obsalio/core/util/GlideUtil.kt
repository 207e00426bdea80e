/*
 * Runs Glide image loads with a fixed 30-second timeout and a non-null context. The listener and
 * download-only calls submit a request and return at once. loadImageBitmap blocks the calling
 * thread on the future until the bitmap arrives or the load fails.
 */
package com.obsalio.core.util

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.ExecutionException

object GlideUtil {
    /**
     * Milliseconds, passed to Glide's timeout on every request here.
     */
    const val MEDIA_LOAD_TIMEOUT = 30000

    @JvmStatic
    fun downloadImageWithListener(
        context: Context?,
        url: String?,
        listener: RequestListener<Bitmap>?
    ) {
        // DiskCacheStrategy.ALL caches both the source data and the decoded result; outcomes reach
        // the listener, and the returned future is dropped.
        Glide.with(context!!).asBitmap().load(url)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .listener(listener).timeout(MEDIA_LOAD_TIMEOUT).submit()
    }

    @JvmStatic
    fun downloadOnly(context: Context?, url: String?) {
        Glide.with(context!!).download(url).timeout(MEDIA_LOAD_TIMEOUT).submit()
    }

    @JvmStatic
    fun loadImageBitmap(context: Context?, url: String?): Bitmap? {
        return try {
            // An interrupted or failed load returns null; any other exception reaches the caller.
            Glide.with(context!!).asBitmap().load(url).timeout(MEDIA_LOAD_TIMEOUT).submit().get()
        } catch (e: InterruptedException) {
            null
        } catch (e: ExecutionException) {
            null
        }
    }
}
