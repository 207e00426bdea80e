/*
 * Builds and posts push notifications from an ObsalioPushObject and its style. createNotification
 * first works out a numeric notification id and a channel, then creates a builder. It fills in the
 * group, title, tap and dismiss intents, priority, color and subtext, then either a channel (Oreo
 * and later) or builder defaults (older releases), and action buttons last. It returns the builder
 * for the caller to build. notifyNotification posts the built notification under the same id
 * derivation and records it as active in the shared StateManager, which isNotificationActive reads
 * back. The data bundle passed in is written to and shared by every pending intent made for one
 * notification.
 */
package com.obsalio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.obsalio.ObsalioPushBroadcast.PushActions
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender
import com.obsalio.core.util.ObsalioUtils
import java.security.SecureRandom

/**
 * Wraps the module-wide context so that getSystemService and applicationContext resolve against
 * it; the collaborators below are read from NMSDKModule once, when the helper is constructed.
 */
class NMNotificationHelper : ContextWrapper(NMMainModule.context) {
    private val stateManager: StateManager = NMSDKModule.stateManager
    private val requestSender: RequestSender = NMSDKModule.requestSender
    /**
     * The safe cast leaves this null if the service is unavailable; every use goes through ?. so
     * posting, cancelling and channel lookups then do nothing.
     */
    private val notificationManager: NotificationManager? =
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    private val logger: ObsalioLogger = NMSDKModule.logger

    /**
     * Adds one button per interactive action, each opening an activity through its own
     * PendingIntent. The shared extras bundle receives the button index before each intent copies
     * it, so button 0 carries index 0 and button 1 carries index 1. Afterwards the bundle is left
     * holding the last index, which is why createNotification calls this after the content and
     * delete intents are built.
     */
    private fun setupInteractiveActions(
        pushObject: ObsalioPushObject,
        extras: Bundle,
        secureRandom: SecureRandom,
        notificationBuilder: NotificationCompat.Builder
    ) {
        val interactiveActionList = pushObject.interactiveActions
        if (interactiveActionList != null) {
            for ((i, interactiveAction) in interactiveActionList.withIndex()) {
                extras.putInt(PushManager.KEY_CLICKED_BUTTON_INDEX, i)
                val actionIntent = ObsalioUtils.getInteractiveIntent(interactiveAction, applicationContext)
                actionIntent.action = PushActions.ACTION_PUSH_BUTTON_CLICKED
                actionIntent.putExtra(EXTRA_NOTIFICATION_ID, pushObject.pushId)
                actionIntent.putExtras(extras)
                actionIntent.setPackage(applicationContext.packageName)
                // A fresh random request code keeps each button's PendingIntent distinct, so
                // buttons with equal intents do not resolve to one shared PendingIntent.
                val postClickIntent = PendingIntent.getActivity(
                    applicationContext,
                    secureRandom.nextInt(),
                    actionIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                notificationBuilder.addAction(
                    ObsalioUtils.getActionIconId(applicationContext, interactiveAction.actionIconName),
                    interactiveAction.actionTitle,
                    postClickIntent
                )
            }
        }
    }

    /**
     * On releases before Oreo, collects fallback behaviors into one defaults bitmask and sets it
     * once at the end. A named sound that resolves to a URI is set directly, a name that does not
     * resolve falls back to the system sound, and no name adds no sound. Vibration is requested
     * only when the app holds the vibrate permission.
     */
    private fun setupDefaults(
        pushStyle: ObsalioPushStyle,
        notificationBuilder: NotificationCompat.Builder
    ) {
        var defaultFlag = 0
        val pushSound = pushStyle.sound
        if (!pushSound.isNullOrEmpty()) {
            val soundUri = ObsalioUtils.getSoundUri(applicationContext, pushSound)
            if (soundUri != null) {
                notificationBuilder.setSound(soundUri)
            } else {
                defaultFlag = defaultFlag or NotificationCompat.DEFAULT_SOUND
            }
        }
        val shouldVibrate = pushStyle.shouldVibrate()
        if (shouldVibrate) {
            val hasVibratePermission = ObsalioUtils.doesHaveVibratePermission(applicationContext)
            if (hasVibratePermission) {
                defaultFlag = defaultFlag or NotificationCompat.DEFAULT_VIBRATE
            } else {
                logger.d("Vibration has been requested for push notification but app DOES NOT have vibrate permission!")
            }
        }
        val notificationLightColor = pushStyle.lightColor
        if (!notificationLightColor.isNullOrEmpty()) {
            // The color string must be one Color.parseColor accepts, for example "#FF0000"; the
            // light blinks 1000 ms on and 10000 ms off.
            notificationBuilder
                .setLights(Color.parseColor(notificationLightColor), 1000, 10000)
        } else {
            defaultFlag = defaultFlag or NotificationCompat.DEFAULT_LIGHTS
        }
        notificationBuilder.setDefaults(defaultFlag)
    }

    /**
     * Creates the channel only when none exists with this id; an existing channel is left as it
     * is, because Android fixes a channel's sound and vibration once it is created. That is why
     * channelSetup gives each sound and vibration combination its own id.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun setupChannel(
        channelId: String,
        pushStyle: ObsalioPushStyle,
        channelName: String
    ) {
        var channel = notificationManager?.getNotificationChannel(channelId)

        if (channel == null) {
            val importance = if (pushStyle.isHighPriority) NotificationManager.IMPORTANCE_HIGH
            else NotificationManager.IMPORTANCE_DEFAULT
            channel = NotificationChannel(channelId, channelName, importance)

            val pushSound = pushStyle.sound
            // A named sound that cannot be resolved leaves the channel's default sound in place,
            // while an absent name makes the channel silent.
            if (!pushSound.isNullOrEmpty()) {
                val soundUri = ObsalioUtils.getSoundUri(applicationContext, pushSound)
                if (soundUri != null) {
                    channel.setSound(
                        soundUri,
                        AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                    )
                }

            } else {
                channel.setSound(null, null)
            }

            channel.enableVibration(pushStyle.shouldVibrate())
            channel.enableLights(pushStyle.shouldEnableLights())
            channel.setShowBadge(pushStyle.shouldShowBadge())

            val notificationLightColor = pushStyle.lightColor
            if (!notificationLightColor.isNullOrEmpty()) {
                channel.lightColor = Color.parseColor(notificationLightColor)
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * A dark accent color takes precedence only while dark mode is on and the color is non-empty;
     * otherwise the regular accent color is used, and with neither the builder keeps its default
     * color.
     */
    private fun setupColor(
        pushStyle: ObsalioPushStyle,
        notificationBuilder: NotificationCompat.Builder
    ) {
        val darkAccentColor = pushStyle.darkAccentColor
        val isDarkModeEnabled = ObsalioUtils.isDarkModeActive(applicationContext)
        if (isDarkModeEnabled && !darkAccentColor.isNullOrEmpty()) {
            notificationBuilder.color = Color.parseColor(darkAccentColor)
            return
        }

        val accentColor = pushStyle.accentColor
        if (!accentColor.isNullOrEmpty()) {
            notificationBuilder.color = Color.parseColor(accentColor)
        }
    }

    /**
     * Builds the tap intent (an activity) and the dismiss intent (a broadcast), both limited to
     * this package and both carrying data's extras. FLAG_IMMUTABLE exists only from API 23, so
     * older devices get FLAG_UPDATE_CURRENT alone. The delete intent uses the same computed flag,
     * which on those devices is also just FLAG_UPDATE_CURRENT.
     */
    private fun setupContentAndDeleteIntents(
        extras: Bundle,
        pushObject: ObsalioPushObject,
        notificationBuilder: NotificationCompat.Builder,
        secureRandom: SecureRandom
    ) {
        val dismissIntent = Intent(PushActions.ACTION_PUSH_DISMISS)
        dismissIntent.putExtras(extras)
        // Ensure broadcast is not redirected to other apps.
        dismissIntent.setPackage(applicationContext.packageName)
        val contentIntent = ObsalioUtils.getContentIntent(pushObject, applicationContext)
        contentIntent.action = PushActions.ACTION_PUSH_OPEN
        contentIntent.putExtra(EXTRA_NOTIFICATION_ID, pushObject.pushId)
        contentIntent.putExtras(extras)
        // Ensure the intent is not redirected to other apps.
        contentIntent.setPackage(applicationContext.packageName)
        val pendingContentIntent: PendingIntent
        var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingContentIntent = PendingIntent.getActivity(
                applicationContext,
                secureRandom.nextInt(),
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            pendingContentIntent = PendingIntent.getActivity(
                applicationContext,
                secureRandom.nextInt(),
                contentIntent,
                pendingIntentFlag
            )
        }
        notificationBuilder.setContentIntent(pendingContentIntent)

        val deleteIntent = PendingIntent.getBroadcast(
            applicationContext,
            secureRandom.nextInt(),
            dismissIntent,
            pendingIntentFlag
        )
        notificationBuilder.setDeleteIntent(deleteIntent)
    }

    private fun setupContentTitle(
        pushStyle: ObsalioPushStyle,
        notificationBuilder: NotificationCompat.Builder
    ) {
        val contentTitle = pushStyle.contentTitle
        if (!contentTitle.isNullOrEmpty()) {
            notificationBuilder.setContentTitle(contentTitle)
        } else if (isTitleMandatory()) {
            notificationBuilder.setContentTitle(ObsalioUtils.getApplicationTitle(applicationContext))
        }
    }

    /**
     * True for Xiaomi devices on API level 36 or higher, and for every device below Android N.
     */
    private fun isTitleMandatory(): Boolean {
        return (Build.MANUFACTURER.contains("Xiaomi", ignoreCase = true) && Build.VERSION.SDK_INT >= 36)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
    }

    /**
     * Puts the notification in a group and, for grouped pushes, first posts a group summary. With
     * groupPushId "42" the key is "OBSALIO_GROUP_42" and the summary is posted under id -42; the
     * negation keeps it apart from the positive per-push ids. A non-numeric groupPushId still keys
     * the group by its raw text but posts the summary under -9999. Pushes without a group all
     * share UNGROUPED_KEY.
     */
    private fun setupGroup(
        pushObject: ObsalioPushObject,
        channelId: String,
        notificationIconId: Int,
        notificationBuilder: NotificationCompat.Builder
    ) {
        var groupNotificationId: String? = UNGROUPED_KEY
        val groupPushId = pushObject.groupPushId
        if (groupPushId != null) {
            // Post a summary notification for the group
            val groupNotificationIdStr: String
            var groupIdInt: Int
            try {
                groupIdInt = groupPushId.toInt()
            } catch (e: Exception) {
                logger.i("Invalid group push ID detected. groupPushId was set to $DEFAULT_NOTIFICATION_ID!!")
                groupIdInt = DEFAULT_NOTIFICATION_ID
            }
            groupNotificationIdStr = GROUP_KEY + groupPushId

            val summaryBuilder = NotificationCompat.Builder(applicationContext, channelId)
                .setContentText(pushObject.pushStyle.contentText)
                .setSmallIcon(notificationIconId)
                .setWhen(System.currentTimeMillis())
                .setGroup(groupNotificationIdStr)
                .setGroupSummary(true)
                .setAutoCancel(true)

            // Notifying the same id again replaces the earlier summary, so one summary stands per
            // group.
            notificationManager?.notify(groupIdInt * -1, summaryBuilder.build())
            groupNotificationId = groupNotificationIdStr
        }
        notificationBuilder.setGroup(groupNotificationId)
    }

    /**
     * Picks the dark-mode icon name while dark mode is on, even if that name is null, and resolves
     * it to a drawable id. A result of 0 means no resource was found, and the bundled white circle
     * is used instead.
     */
    private fun getIconId(pushStyle: ObsalioPushStyle): Int {
        var pushSmallIconName = pushStyle.smallIconName
        val isDarkModeEnabled = ObsalioUtils.isDarkModeActive(applicationContext)
        if (isDarkModeEnabled) {
            pushSmallIconName = pushStyle.darkSmallIconName
        }
        var notificationIconId = ObsalioUtils.getSmallIconId(applicationContext, pushSmallIconName)
        if (notificationIconId == 0) {
            notificationIconId = R.drawable.obsalio_white_circle
            logger.e("No valid notification small icon was found. Please add custom icon or ensure you have icon in manifest application tag.")
        }
        return notificationIconId
    }

    /**
     * Returns (channelId, channelName). An explicit channel wins only when both id and name are
     * non-empty. Otherwise sound and vibration choose the channel: sound "chime" with vibration
     * gives name "sv_chime", sound without vibration gives "s_chime", and each name maps to its
     * own sound channel id. When vibration is wanted without sound but the vibrate permission is
     * missing, no branch matches and the default channel id and name remain.
     */
    private fun channelSetup(pushStyle: ObsalioPushStyle): Pair<String, String> {
        var channelId = ObsalioUtils.getChannelId(applicationContext)
        var channelName = CHANNEL_DEFAULT

        val hasNoSound = pushStyle.sound.isNullOrEmpty()
        val shouldVibrate = pushStyle.shouldVibrate()
        val pushChannelId = pushStyle.channelId
        val pushChannelName = pushStyle.channelName

        if (!pushChannelId.isNullOrEmpty() && !pushChannelName.isNullOrEmpty()) {
            channelId = pushChannelId
            channelName = pushChannelName
        } else if (hasNoSound && shouldVibrate &&
            ObsalioUtils.doesHaveVibratePermission(applicationContext)
        ) {
            channelId = ObsalioUtils.getOnlyVibrateChannelId(applicationContext)
            channelName = CHANNEL_VIBRATE
        } else if (hasNoSound && !shouldVibrate) {
            channelId = ObsalioUtils.getSilentChannelId(applicationContext)
            channelName = CHANNEL_SILENT
        } else if (!hasNoSound && !shouldVibrate) {
            channelName = KEY_PREFIX_CHANNEL_NAME_ONLY_SOUND + pushStyle.sound
            channelId = ObsalioUtils.getSoundChannelId(applicationContext, channelName)
        } else if (!hasNoSound && shouldVibrate) {
            channelName = KEY_PREFIX_CHANNEL_NAME_SOUND_VIBRATE + pushStyle.sound
            channelId = ObsalioUtils.getSoundChannelId(applicationContext, channelName)
        }
        return Pair(channelId, channelName)
    }

    /**
     * Uses pushInstanceId when it is non-empty and the state manager enables it, and pushId
     * otherwise. Any parse failure, such as "abc", returns 9999, so all such pushes share one id
     * and replace one another. notifyNotification, isNotificationActive and recallNotification
     * rely on this giving the same id for the same push.
     */
    private fun getNotificationId(pushObject: ObsalioPushObject): Int {
        val notificationId: Int
        try {
            val pushInstanceId = pushObject.pushInstanceId
            notificationId =
                if (!pushInstanceId.isNullOrEmpty() && stateManager.usePushInstanceId) {
                    pushInstanceId.toInt()
                } else {
                    pushObject.pushId.toInt()
                }
        } catch (e: Exception) {
            logger.i("Invalid push ID detected. NotificationId was set to $DEFAULT_NOTIFICATION_ID!!")
            return DEFAULT_NOTIFICATION_ID
        }
        return notificationId
    }

    fun createNotification(
        data: Bundle,
        pushObject: ObsalioPushObject
    ): NotificationCompat.Builder {
        val notificationId = getNotificationId(pushObject)
        val pushStyle = pushObject.pushStyle
        val secureRandom = SecureRandom()
        // Stored before any intent is built, so the tap, dismiss and button intents all carry the
        // notification id.
        data.putInt(KEY_NOTIFICATION_ID, notificationId)

        val (channelId, channelName) = channelSetup(pushStyle)
        val notificationIconId = getIconId(pushStyle)
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setContentText(pushStyle.contentText)
            .setSmallIcon(notificationIconId)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)

        setupGroup(pushObject, channelId, notificationIconId, notificationBuilder)
        setupContentTitle(pushStyle, notificationBuilder)
        setupContentAndDeleteIntents(data, pushObject, notificationBuilder, secureRandom)
        // High priority is also forced while the app is active, whatever the style requests.
        if (pushStyle.isHighPriority || stateManager.isAppActive) {
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }

        setupColor(pushStyle, notificationBuilder)
        val pushSubText = pushStyle.subText
        if (!pushSubText.isNullOrEmpty()) {
            notificationBuilder.setSubText(pushSubText)
        }

        // Channels and builder defaults are alternatives: from Oreo on, the channel governs sound,
        // vibration and lights.
        if (ObsalioUtils.isVersionOreoOrAbove()) {
            setupChannel(channelId, pushStyle, channelName)
        } else {
            setupDefaults(pushStyle, notificationBuilder)
        }

        // Runs last because it writes button indexes into data, which the content and delete
        // intents built above must not carry.
        setupInteractiveActions(pushObject, data, secureRandom, notificationBuilder)

        return notificationBuilder
    }

    /**
     * Posts under the id derived from the push and marks it active in the state manager that
     * isNotificationActive reads.
     */
    fun notifyNotification(pushObject: ObsalioPushObject, notification: Notification) {
        val notificationId = getNotificationId(pushObject)
        notificationManager?.notify(notificationId, notification)
        setNotificationState(notificationId, true)
    }

    fun setNotificationState(notificationId: Int, state: Boolean) {
        if (state) {
            stateManager.putActiveNotification(notificationId)
        } else {
            stateManager.removeActiveNotification(notificationId)
        }
    }

    fun isNotificationActive(pushObject: ObsalioPushObject): Boolean {
        val id = getNotificationId(pushObject)
        return stateManager.isNotificationActive(id)
    }

    /**
     * Cancels using the same id derivation as notifyNotification, so the id depends on the current
     * usePushInstanceId setting.
     */
    fun recallNotification(pushObject: ObsalioPushObject) {
        val id = getNotificationId(pushObject)
        notificationManager?.cancel(id)
    }

    companion object {
        const val KEY_NOTIFICATION_ID = "key.notification.id"
        /**
         * Prefixes that, joined with the sound name, form per-sound channel names in channelSetup.
         */
        const val KEY_PREFIX_CHANNEL_NAME_SOUND_VIBRATE = "sv_"
        const val KEY_PREFIX_CHANNEL_NAME_ONLY_SOUND = "s_"
        const val GROUP_KEY = "OBSALIO_GROUP_"
        const val UNGROUPED_KEY = "OBSALIO_WITHOUT_GROUP"
        /**
         * Fallback id used when a push or group id cannot be parsed as an Int.
         */
        const val DEFAULT_NOTIFICATION_ID = 9999
        const val EXTRA_NOTIFICATION_ID = "notification"
        const val CHANNEL_DEFAULT = "default"
        const val CHANNEL_VIBRATE = "vibrate"
        const val CHANNEL_SILENT = "silent"
    }
}
