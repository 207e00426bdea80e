/*
 * Renders rich push notifications that page through a list of items in one of three custom
 * big-content layouts, and re-renders them when the user taps their controls. The public build
 * methods read the push data from a Bundle, choose or create a NotificationCompat.Builder, and
 * branch on the push style. Each style fills a RemoteViews on an IO coroutine, loading images
 * there, then passes it to notifyManager to post. Every tap target is a PendingIntent that carries
 * the same bundle with a new start index, so the next render reads that index back and wraps it
 * into range. Builders passed in explicitly are cached by notification id so that later renders
 * reuse them.
 */
package com.obsalio

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.obsalio.ObsalioPushBroadcast.PushActions
import com.obsalio.core.NMSDKModule
import com.obsalio.core.util.GlideUtil
import com.obsalio.core.util.ObsalioUtils

import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NMCarouselManager {

    private val context = NMMainModule.context
    private val notificationHelper = NMSDKModule.notificationHelper

    /**
     * Keyed by notification id. It is filled only by build(bundle, builder) and read only by
     * build(bundle), so a render after navigation reuses the cached builder. No entry is ever
     * removed here.
     */
    private val notificationMap = LinkedHashMap<Int, NotificationCompat.Builder>()

    companion object {
        @JvmStatic
        val KEY_CAROUSEL_PUSH_START_INDEX = "key.carousel.start.index"

        // Lower bound used when wrapping the index. Because it is a var, changing it moves both
        // the point below which an index wraps to the last item and the value returned for an
        // index past the end.
        var CAROUSEL_PUSH_START_INDEX = 0
    }

    /** Shows a single carousel item with previous/next navigation; its image is loaded in the background */
    private fun applySliderPushStyle(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        val pushStyle = pushObject.pushStyle
        // The index comes from the bundle already wrapped into 0 to size-1, so the list lookup
        // below stays in range.
        val currentStartIndex = getCarouselCurrentStartIndex(bundle, pushStyle!!)
        val nextCarouselObject = pushStyle.carouselObjects!![currentStartIndex]

        val remoteView = RemoteViews(context.applicationContext.packageName, R.layout.obsalio_slider_notification_item)
        // In dark mode the dark icon name is used, otherwise the regular one.
        remoteView.setImageViewResource(R.id.ivAppIcon, ObsalioUtils.getSmallIconId(context, if (ObsalioUtils.isDarkModeActive(context)) pushStyle.darkSmallIconName else pushStyle.smallIconName))

        if (!TextUtils.isEmpty(pushStyle.contentTitle))
            remoteView.setTextViewText(R.id.tvTitle, pushStyle.contentTitle)
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            remoteView.setTextViewText(R.id.tvTitle, ObsalioUtils.getApplicationTitle(context))
        remoteView.setTextViewText(R.id.tvContent, pushStyle.contentText)

        //set pending intents for the right and left chevron icons
        remoteView.setOnClickPendingIntent(R.id.ivNext, getCarouselPendingIntentForNavigation(bundle, PushActions.ACTION_CAROUSEL_PUSH_NEXT, currentStartIndex + 1))
        // Neighbour indexes are passed unwrapped, for example -1 from item 0 or size from the last
        // item. The next render's getCarouselCurrentStartIndex turns them back into valid
        // positions.
        remoteView.setOnClickPendingIntent(R.id.ivPrev, getCarouselPendingIntentForNavigation(bundle, PushActions.ACTION_CAROUSEL_PUSH_PREV, currentStartIndex - 1))

        remoteView.setOnClickPendingIntent(R.id.ivImage, getCarouselPendingIntentForOpen(bundle, PushActions.ACTION_CAROUSEL_PUSH_OPEN, currentStartIndex))

        // The image is fetched off the main thread, and the notification is posted only after the
        // fetch returns. Until then this render shows nothing new.
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = GlideUtil.loadImageBitmap(context, nextCarouselObject.picturePath)
            remoteView.setImageViewBitmap(R.id.ivImage, bitmap)
            notifyManager(remoteView, builder, pushObject)
        }
    }

    /** Builds the product discovery view on a background coroutine */
    private fun applyProductDiscoveryPushStyle(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        CoroutineScope(Dispatchers.IO).launch {
            createProductDiscoveryPushstyle(bundle, pushObject, builder)
        }
    }

    private suspend fun createProductDiscoveryPushstyle(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        val pushStyle = pushObject.pushStyle
        val currentStartIndex = getCarouselCurrentStartIndex(bundle, pushStyle!!)
        val remoteView = RemoteViews(context.applicationContext.packageName, R.layout.obsalio_product_discovery_notification_item)
        // Clears the thumbnail container so each render holds only the thumbnails added in this
        // pass.
        remoteView.removeAllViews(R.id.glThumps)

        // at most 6 thumbnails are shown
        var maxCarouselSize = 6
        if (pushStyle.carouselObjects != null && pushStyle.carouselObjects!!.isNotEmpty())
            // For example, 4 items give 4 thumbnails and 10 items give 6. Build returns early on a
            // null or empty list, so the default of 6 is not reached through it.
            maxCarouselSize = pushStyle.carouselObjects!!.size.coerceAtMost(6)

        for (index in 0 until maxCarouselSize) {
            val carousel = pushStyle.carouselObjects!![index]
            // Thumbnails load one after another inside this coroutine, so the notification waits
            // for all of them.
            val thump = GlideUtil.loadImageBitmap(context, pushStyle.carouselObjects!![index].picturePath)

            // The active item fills the main image, the texts and the buy button, and both the
            // image and the buy area open it. Its thumbnail is highlighted, while every other item
            // gets only a plain thumbnail.
            if (index == currentStartIndex) {
                if (thump != null) {
                    remoteView.setImageViewBitmap(R.id.ivImage, thump)
                }

                if (!TextUtils.isEmpty(carousel.contentTitle))
                    remoteView.setTextViewText(R.id.tvTitle, carousel.contentTitle)
                if (!TextUtils.isEmpty(carousel.contentText))
                    remoteView.setTextViewText(R.id.tvContent, carousel.contentText)
                if (!TextUtils.isEmpty(carousel.buttonText))
                    remoteView.setTextViewText(R.id.tvBuy, carousel.buttonText)
                if (!TextUtils.isEmpty(carousel.buttonBackgroundColor))
                    // The value must be a string that Color.parseColor accepts, or the call throws
                    // IllegalArgumentException.
                    remoteView.setInt(R.id.tvBuy, "setBackgroundColor", Color.parseColor(carousel.buttonBackgroundColor))
                remoteView.setOnClickPendingIntent(R.id.ivImage, getCarouselPendingIntentForOpen(bundle, PushActions.ACTION_CAROUSEL_PUSH_OPEN, index))
                remoteView.setOnClickPendingIntent(R.id.rlBuy, getCarouselPendingIntentForOpen(bundle, PushActions.ACTION_CAROUSEL_PUSH_OPEN, index))

                val remoteThumpView = createProductDiscoveryThumpItem(bundle, thump, index, true)
                remoteView.addView(R.id.glThumps, remoteThumpView)
            } else {
                val remoteThumpView = createProductDiscoveryThumpItem(bundle, thump, index, false)
                remoteView.addView(R.id.glThumps, remoteThumpView)
            }
        }

        notifyManager(remoteView, builder, pushObject)
    }

    /** Builds the carousel view (current and next item) on a background coroutine */
    private fun applyCarouselPushStyle(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        CoroutineScope(Dispatchers.IO).launch {
            createCarouselPushstyle(bundle, pushObject, builder)
        }
    }

    private suspend fun createCarouselPushstyle(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        val pushStyle = pushObject.pushStyle
        val currentStartIndex = getCarouselCurrentStartIndex(bundle, pushStyle!!)
        val currentCarouselObject = pushStyle.carouselObjects!![currentStartIndex]
        // Wraps back to the first item. With 3 items and a current index of 2, the next index is
        // (2+1)%3 = 0.
        val nextIndex = (currentStartIndex + 1) % pushStyle.carouselObjects!!.size
        val nextCarouselObject = pushStyle.carouselObjects!![nextIndex]

        val remoteView = RemoteViews(context.applicationContext.packageName, R.layout.obsalio_carousel_notification_item)

        val bitmapCurrent = GlideUtil.loadImageBitmap(context, currentCarouselObject.picturePath)
        val bitmapNext = GlideUtil.loadImageBitmap(context, pushStyle.carouselObjects!![nextIndex].picturePath)

        remoteView.setImageViewBitmap(R.id.ivImageCurrent, bitmapCurrent)
        if (!TextUtils.isEmpty(currentCarouselObject.contentTitle))
            remoteView.setTextViewText(R.id.tvTitleCurrent, currentCarouselObject.contentTitle)
        if (!TextUtils.isEmpty(currentCarouselObject.contentText))
            remoteView.setTextViewText(R.id.tvContentCurrent, currentCarouselObject.contentText)

        remoteView.setImageViewBitmap(R.id.ivImageNext, bitmapNext)
        if (!TextUtils.isEmpty(nextCarouselObject.contentTitle))
            remoteView.setTextViewText(R.id.tvTitleNext, nextCarouselObject.contentTitle)
        if (!TextUtils.isEmpty(nextCarouselObject.contentText))
            remoteView.setTextViewText(R.id.tvContentNext, nextCarouselObject.contentText)

        remoteView.setOnClickPendingIntent(R.id.ivNext, getCarouselPendingIntentForNavigation(bundle, PushActions.ACTION_CAROUSEL_PUSH_NEXT, currentStartIndex + 1))
        remoteView.setOnClickPendingIntent(R.id.ivPrev, getCarouselPendingIntentForNavigation(bundle, PushActions.ACTION_CAROUSEL_PUSH_PREV, currentStartIndex - 1))

        remoteView.setOnClickPendingIntent(R.id.ivImageCurrent, getCarouselPendingIntentForOpen(bundle, PushActions.ACTION_CAROUSEL_PUSH_OPEN, currentStartIndex))
        // The second image opens the next item at its own wrapped index.
        remoteView.setOnClickPendingIntent(R.id.ivImageNext, getCarouselPendingIntentForOpen(bundle, PushActions.ACTION_CAROUSEL_PUSH_OPEN, nextIndex))

        notifyManager(remoteView, builder, pushObject)
    }

    /**
     * Builds one thumbnail cell. An active cell gets grey corner frames and the others get
     * transparent ones. Tapping any cell broadcasts ACTION_CAROUSEL_PUSH_ITEM with that cell's
     * position as the start index.
     */
    private fun createProductDiscoveryThumpItem(bundle: Bundle, thump: Bitmap?, position: Int, isActive: Boolean): RemoteViews {
        val remoteView = RemoteViews(context.packageName, R.layout.obsalio_product_discovery_notification_thump_item)
        if (isActive) {
            remoteView.setInt(R.id.flLeftCorner, "setBackgroundColor", Color.parseColor("#C1C1C1"))
            remoteView.setInt(R.id.flRightCorner, "setBackgroundColor", Color.parseColor("#C1C1C1"))
        } else {
            remoteView.setInt(R.id.flLeftCorner, "setBackgroundColor", Color.TRANSPARENT)
            remoteView.setInt(R.id.flRightCorner, "setBackgroundColor", Color.TRANSPARENT)
        }

        if (thump != null)
            remoteView.setImageViewBitmap(R.id.ivItemImage, thump)
        remoteView.setOnClickPendingIntent(R.id.ivItemImage, getCarouselPendingIntentForNavigation(bundle, PushActions.ACTION_CAROUSEL_PUSH_ITEM, position))
        return remoteView
    }

    /**
     * Reads the requested index, which is 0 when the key is absent, and wraps it. With 5 items, -1
     * becomes 4, 5 becomes 0 and 2 stays 2. Any index at or past the end goes to the start, so 7
     * also becomes 0.
     */
    private fun getCarouselCurrentStartIndex(bundle: Bundle, pushStyle: ObsalioPushStyle): Int {
        val index: Int = bundle.getInt(KEY_CAROUSEL_PUSH_START_INDEX)
        return when {
            index < CAROUSEL_PUSH_START_INDEX -> pushStyle.carouselObjects!!.size - 1
            index >= pushStyle.carouselObjects!!.size -> CAROUSEL_PUSH_START_INDEX
            else -> index
        }
    }

    /**
     * Creates a broadcast intent limited to this app's package. Intent.putExtras copies the
     * bundle's current entries, so each PendingIntent keeps the index written just before it. The
     * caller's bundle is left holding the last index written.
     */
    private fun getCarouselPendingIntentForNavigation(bundle: Bundle, action: String, currentStartIndex: Int): PendingIntent {
        val intent = Intent(action)

        bundle.putInt(KEY_CAROUSEL_PUSH_START_INDEX, currentStartIndex)
        intent.putExtras(bundle)
        intent.setPackage(context.packageName)

        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // A random request code keeps each PendingIntent distinct. Thumbnails share one action, so
        // without it they would resolve to a single PendingIntent, and FLAG_UPDATE_CURRENT would
        // give all of them the last index written.
        return PendingIntent.getBroadcast(context, SecureRandom().nextInt(), intent, flag)
    }

    /**
     * Same as the navigation intent, but it starts ObsalioActivityPush through getActivity instead
     * of sending a broadcast.
     */
    private fun getCarouselPendingIntentForOpen(bundle: Bundle, action: String, currentStartIndex: Int): PendingIntent {
        val intent = ObsalioActivityPush.newIntent(context)
        intent.action = action

        bundle.putInt(KEY_CAROUSEL_PUSH_START_INDEX, currentStartIndex)
        intent.putExtras(bundle)
        intent.setPackage(context.packageName)

        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getActivity(context, SecureRandom().nextInt(), intent, flag)
    }

    private fun notifyManager(remoteView: RemoteViews, builder: NotificationCompat.Builder, pushObject: ObsalioPushObject) {
        // When the notification is already showing, a repost after a tap updates it silently
        // instead of alerting again.
        if (notificationHelper.isNotificationActive(pushObject))
            builder.setOnlyAlertOnce(true)
        builder.setCustomBigContentView(remoteView)

        val notification = builder.build()
        notificationHelper.notifyNotification(pushObject, notification)
    }

    /* public */

    fun build(bundle: Bundle) {
        // The id is 0 when the key is absent. If the bundle cannot be turned into a push object,
        // nothing is rendered.
        val id = bundle.getInt(NMNotificationHelper.KEY_NOTIFICATION_ID)
        val pushObject = ObsalioUtils.createPushObjectFromBundle(bundle) ?: return

        if (!notificationMap.containsKey(id)) {
            // A builder created here is not stored in notificationMap.
            build(bundle, pushObject, notificationHelper.createNotification(bundle, pushObject))
        } else {
            build(bundle, pushObject, notificationMap[id] ?: return)
        }
    }

    fun build(bundle: Bundle, builder: NotificationCompat.Builder?) {
        val id = bundle.getInt(NMNotificationHelper.KEY_NOTIFICATION_ID)
        val pushObject = ObsalioUtils.createPushObjectFromBundle(bundle) ?: return

        // The builder must not be null, or this line throws. It replaces any builder already
        // cached for the same id.
        notificationMap[id] = builder!!
        build(bundle, pushObject, builder)
    }

    fun build(bundle: Bundle, pushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        // Only styles 2, 3 and 4 render a custom view, and only with items; anything else does
        // nothing.
        if (pushObject.pushStyle.carouselObjects.isNullOrEmpty()) return
        // Each apply method returns at once, and the render finishes later on the IO coroutine.
        when (pushObject.pushStyle.pushStyle) {
            ObsalioPushStyle.STYLE_SLIDER -> {
                applySliderPushStyle(bundle, pushObject, builder)
            }
            ObsalioPushStyle.STYLE_CAROUSEL -> {
                applyCarouselPushStyle(bundle, pushObject, builder)
            }
            ObsalioPushStyle.STYLE_PRODUCT_DISCOVERY -> {
                applyProductDiscoveryPushStyle(bundle, pushObject, builder)
            }
            else -> return
        }
    }
}
