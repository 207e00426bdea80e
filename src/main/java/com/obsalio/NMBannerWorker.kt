/*
 * Builds and posts a custom banner notification in the background. createAndStart puts the push
 * object string and the Bundle, written as JSON, into WorkManager input data. doWork parses both
 * back, gets a notification builder from the notification helper, and fills a RemoteViews layout
 * with up to four images and styled text. It then hands the built notification to the helper to
 * show. Images are first downloaded into Glide's cache and then loaded synchronously as bitmaps.
 */
package com.obsalio

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.GlideUtil

class NMBannerWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        const val KEY_NPO = "npo"
        const val KEY_BUNDLE = "bundle"

        @JvmStatic
        fun createAndStart(context: Context, npo: String, bundle: Bundle): String {

            val data = Data.Builder().apply {
                putString(KEY_NPO, npo)
                // Data holds only simple values and strings, so the Bundle is stored as JSON made
                // with the bundle-specific Gson, which doWork uses again to read it back.
                putString(KEY_BUNDLE, GsonUtil.gsonForBundle().toJson(bundle))
            }
            val workRequest = OneTimeWorkRequest.Builder(NMBannerWorker::class.java)
                .setInputData(data.build())
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)

            return workRequest.id.toString()
        }
    }

    override fun doWork(): Result {

        val notificationHelper = NMSDKModule.notificationHelper

        val gson = GsonUtil.gsonForBundle()

        val npoString = inputData.getString(KEY_NPO)
        val bundleString = inputData.getString(KEY_BUNDLE)

        // Missing or empty input ends the job with failure, which WorkManager does not retry.
        if (TextUtils.isEmpty(npoString) || TextUtils.isEmpty(bundleString)) {
            return Result.failure()
        }

        // The push object is parsed with the general Gson and the bundle with the bundle-specific
        // one. A null result from either parse also fails the job.
        val pushObject = GsonUtil.gson().fromJson(npoString, ObsalioPushObject::class.java) ?: return Result.failure()
        val bundle = gson.fromJson(bundleString, Bundle::class.java) ?: return Result.failure()

        val pushStyle = pushObject.pushStyle
        val builder = notificationHelper.createNotification(bundle, pushObject)

        // Prefetch images into cache so we can read synchronously later.
        if (!TextUtils.isEmpty(pushStyle.backgroundImagePath)) GlideUtil.downloadOnly(applicationContext, pushStyle.backgroundImagePath)
        if (!TextUtils.isEmpty(pushStyle.leftBannerImagePath)) GlideUtil.downloadOnly(applicationContext, pushStyle.leftBannerImagePath)
        if (!TextUtils.isEmpty(pushStyle.rightBannerImagePath)) GlideUtil.downloadOnly(applicationContext, pushStyle.rightBannerImagePath)
        if (!TextUtils.isEmpty(pushStyle.middleBannerImagePath)) GlideUtil.downloadOnly(applicationContext, pushStyle.middleBannerImagePath)

        // Each image or text view is set only when its source string is non-empty; otherwise the
        // view keeps what the layout defines.
        val remoteViews = RemoteViews(applicationContext.packageName, R.layout.obsalio_banner_notification_item)

        // Set the loaded images on the banner views
        if (!TextUtils.isEmpty(pushStyle.backgroundImagePath)) {
            remoteViews.setImageViewBitmap(R.id.ivBanner, GlideUtil.loadImageBitmap(applicationContext, pushStyle.backgroundImagePath))
        }
        if (!TextUtils.isEmpty(pushStyle.leftBannerImagePath)) {
            remoteViews.setImageViewBitmap(R.id.ivLeft, GlideUtil.loadImageBitmap(applicationContext, pushStyle.leftBannerImagePath))
        }
        if (!TextUtils.isEmpty(pushStyle.rightBannerImagePath)) {
            remoteViews.setImageViewBitmap(R.id.ivRight, GlideUtil.loadImageBitmap(applicationContext, pushStyle.rightBannerImagePath))
        }
        if (!TextUtils.isEmpty(pushStyle.middleBannerImagePath)) {
            remoteViews.setImageViewBitmap(R.id.ivMiddle, GlideUtil.loadImageBitmap(applicationContext, pushStyle.middleBannerImagePath))
        }

        if (!TextUtils.isEmpty(pushStyle.bannerText)) {
            remoteViews.setTextViewText(R.id.tvBanner, pushStyle.bannerText)
        }

        if (!TextUtils.isEmpty(pushStyle.textColor)) {
            // Color.parseColor throws IllegalArgumentException when it does not recognise the
            // string, so a bad color ends the job with an exception instead of returning a result.
            remoteViews.setInt(R.id.tvBanner, "setTextColor", Color.parseColor(pushStyle.textColor))
        }

        // Zero means no size was given. A value such as 14 is passed as 14f to
        // TextView.setTextSize, which treats it as scaled pixels.
        if (pushStyle.textFontSize != 0) {
            remoteViews.setFloat(R.id.tvBanner, "setTextSize", pushStyle.textFontSize.toFloat())
        }

        // On API levels up to and including S (31), a heads-up view, a big view showing
        // contentText and the decorated custom style are added. Newer levels get only the
        // collapsed custom view.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            builder.setCustomHeadsUpContentView(remoteViews)

            val remoteViewsBig = RemoteViews(applicationContext.packageName, R.layout.obsalio_banner_notification_item_big)
            remoteViewsBig.setTextViewText(R.id.tvBannerBig, pushObject.pushStyle.contentText)
            builder.setCustomBigContentView(remoteViewsBig)
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }

        // The collapsed custom view is set on every API level, after the version-specific views.
        builder.setCustomContentView(remoteViews)
        val notification = builder.build()
        // Posting is left to the helper, which receives the push object together with the built
        // notification.
        notificationHelper.notifyNotification(pushObject, notification)

        return Result.success()
    }
}
