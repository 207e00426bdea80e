/*
 * Handles this SDK's push lifecycle. It obtains and reports the device token, and routes each
 * incoming payload by type to a notification, broadcast, config refresh, popup, in-app message or
 * recall. It also reacts to opens, button clicks, carousel taps and dismissals. A standard or
 * interactive push becomes a notification through a chain of asynchronous image fetches:
 * thumbnail, then large icon, then a style step that posts the notification or hands the push to a
 * worker. Open and click handlers all run through executePushOpenFlow, which records
 * pushActionInfo; callPushActionCallbackByPushType later reads and clears it.
 * sessionBroadcastedToken limits the register broadcast to one per distinct token for this
 * instance.
 */
package com.obsalio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.annotation.IntDef
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.JsonObject
import com.obsalio.ObsalioPushBroadcast.PushActions
import com.obsalio.analytics.NMActivityLifecycleCallbacksHandler
import com.obsalio.core.NMSDKModule
import com.obsalio.core.log.NMLogEventReporter
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.ObsalioUtils
import com.obsalio.inapp.models.InAppMessage
import com.obsalio.inapp.models.Popup
import com.obsalio.push.analytics.EventPushReceive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PushManager {
    /**
     * Last open or click recorded by executePushOpenFlow as the action string plus the
     * notification's extras. callPushActionCallbackByPushType consumes it and resets it to null,
     * so one recorded open fires the host callbacks at most once.
     */
    private var pushActionInfo: Pair<String, Bundle>? = null
    /**
     * Token last sent in the register broadcast by this instance. It is kept apart from the
     * persisted token, so the broadcast gate and the server-request gate in handlePushToken decide
     * independently.
     */
    private var sessionBroadcastedToken: String? = null

    companion object {
        /**
         * Allowed values for the PushStateSource annotation declared below.
         */
        internal const val PUSH_STATE_SOURCE_SYSTEM = 0
        internal const val PUSH_STATE_SOURCE_APP = 1

        /**
         * Bundle key whose presence marks a payload for this SDK. Payloads without it are only
         * forwarded to the app by broadcast, and its string value is logged as JSON when parsing
         * succeeds.
         */
        internal const val KEY_PUSH_DATA: String = "_nm"
        /**
         * Extra keys carried by the register and receive broadcasts sent below.
         */
        internal const val KEY_SENDER_ID: String = "key.sender.id"
        internal const val KEY_TOKEN: String = "key.token"
        internal const val KEY_CLICKED_BUTTON_INDEX: String = "key.clicked.button.index"
    }

    /**
     * Source-retained IntDef: it only lets lint restrict annotated Int values to the two constants
     * above and has no runtime effect.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [PUSH_STATE_SOURCE_SYSTEM, PUSH_STATE_SOURCE_APP])
    annotation class PushStateSource

    /**
     * Replays a push the state manager is holding as waiting. It first sends the open event, then
     * picks the action. A stored carousel index beats a stored button index, and either beats the
     * push's main action. The cached images for the push id are cleared whichever branch runs.
     */
    fun handleWaitingPushObject(context: Context) {
        val obsalioPushObject = NMSDKModule.stateManager.getWaitingPushObject()
        if (obsalioPushObject != null) {
            NMSDKModule.logger.d("Send push opened event.")
            NMSDKModule.requestSender.sendRequestEvent(
                EventPushOpen(
                    obsalioPushObject.getPushId(),
                    obsalioPushObject.getPushInstanceId()
                )
            )

            var carouselObject: ObsalioCarouselObject? = null
            val carouselIndex = NMSDKModule.stateManager.getWaitingCarouselObjectIndex()
            if (carouselIndex != null) {
                // A null carousel list yields null through the safe call, so the action choice
                // falls back to the button or main action.
                carouselObject = obsalioPushObject.getPushStyle().carouselObjects?.get(carouselIndex)
            }

            var interactiveAction: ObsalioInteractiveAction? = null
            val interactiveActionIndex = NMSDKModule.stateManager.getWaitingInteractiveActionIndex()
            if (interactiveActionIndex != null) {
                interactiveAction = obsalioPushObject.getInteractiveActions()?.get(interactiveActionIndex)
            }

            // Example: with carousel index 2 and button index 0 both stored, carousel item 2's
            // action is used if it is non-null; otherwise button 0's action, then the main push
            // action.
            val finalAction = carouselObject?.action
                ?: interactiveAction?.action
                ?: obsalioPushObject.getPushAction()

            // When the action manager reports type 0, nothing is performed and the waiting push is
            // dropped. Any other type is performed, and the waiting push is not cleared in this
            // method.
            if (NMSDKModule.actionManager.getActionType(finalAction) == 0) {
                NMSDKModule.stateManager.setWaitingPushObject(null)
            } else {
                NMSDKModule.actionManager.performAction(context, finalAction)
            }

            NMSDKModule.imageFetcher.clearCache(obsalioPushObject.getPushId())
        }
    }

    /**
     * The sender id is persisted before the provider check, so it is stored even when registration
     * cannot proceed. The token arrives in an asynchronous callback. A success passes forceToSend
     * false, so the server only hears about a token that differs from the stored one.
     */
    fun registerPush(context: Context, senderId: String) {
        NMSDKModule.stateManager.setPushSenderId(senderId)
        val provider = Obsalio.nmProviderComponent
        if (provider == null) {
            NMSDKModule.logger.e("Obsalio Provider component not found!! -registerPush() was failed")
            return
        }

        provider.getDeviceToken(senderId) { token, error ->
            if (!error.isNullOrEmpty()) {
                NMSDKModule.logEventReporter.report(NMTAGS.Token, error, NMLogEventReporter.SCOPE_TOKEN_REGISTER)
                NMSDKModule.logger.e(error)
            } else {
                handlePushToken(context, token, false)
            }
        }
    }

    /**
     * Applies two independent gates. Example: the first "A" of a session while "A" is already
     * persisted sends the broadcast but no server request, unless forceToSend is true. A second
     * "A" triggers neither, and a new "B" triggers both.
     */
    fun handlePushToken(context: Context, token: String?, forceToSend: Boolean) {
        if (token.isNullOrEmpty()) {
            NMSDKModule.logger.e("Received empty Push Token.")
            return
        }

        if (token != sessionBroadcastedToken) {
            sessionBroadcastedToken = token
            val intent = Intent(PushActions.ACTION_PUSH_REGISTER).apply {
                val bundle = Bundle()
                bundle.putString(KEY_SENDER_ID, NMSDKModule.stateManager.getPushSenderId())
                bundle.putString(KEY_TOKEN, token)
                putExtras(bundle)
                // setPackage limits delivery to receivers inside the host app's own package.
                setPackage(context.packageName)
            }

            context.sendBroadcast(intent)
        }

        if (forceToSend || token != NMSDKModule.stateManager.getPushToken()) {
            NMSDKModule.logger.d("Registration succeeded.\nToken = $token")
            // The persisted token is updated before the register request goes out, so a repeat of
            // this token is seen as unchanged from then on.
            NMSDKModule.stateManager.setPushToken(token)
            NMSDKModule.requestSender.sendRequestPushRegister(token)
        } else {
            NMSDKModule.logger.d("Received same Push Token.")
        }
    }

    /**
     * Entry point for every incoming push payload, whether or not it belongs to this SDK.
     */
    fun handlePushMessage(
        context: Context,
        senderId: String?,
        data: Bundle?
    ) {
        // Foreign payloads are never parsed; the app still gets the receive broadcast for them.
        if (data == null || !data.containsKey(KEY_PUSH_DATA)) {
            sendPushReceivedBroadcast(context, senderId, data)
            return
        }

        val obsalioPushObject = ObsalioUtils.createPushObjectFromBundle(data)
        // A payload that carries the key but fails to parse produces nothing at all, not even the
        // broadcast.
        if (obsalioPushObject != null) {
            NMSDKModule.logger.json(data.getString(KEY_PUSH_DATA))

            // Deduplication only compares against the single last shown id. Ids X, Y, X show X
            // twice, because by then the last id is Y; X, X skips the second.
            if (obsalioPushObject.isShowOnce) {
                if (NMSDKModule.stateManager.getLastShownPushId() == obsalioPushObject.getPushId()) {
                    return
                } else {
                    NMSDKModule.stateManager.setLastShownPushId(obsalioPushObject.getPushId())
                }
            }

            // The delivery event goes out before the type dispatch. It is sent for every type,
            // including config and recall, and for popups that are later suppressed or stored.
            if (obsalioPushObject.isDeliveryRequested) {
                NMSDKModule.requestSender.sendRequestPushReceiveEvent(
                    EventPushReceive(
                        obsalioPushObject.getPushId(),
                        obsalioPushObject.getPushInstanceId()
                    )
                )
                NMSDKModule.logger.d("Send push received event.")
            }

            // A push type not listed here is ignored once the show-once check and delivery event
            // have run.
            when (obsalioPushObject.getPushType()) {
                ObsalioPushObject.TYPE_STANDARD, ObsalioPushObject.TYPE_INTERACTIVE -> {
                    // Building the notification is asynchronous because of the image fetches, so
                    // the broadcast below can reach the app before the notification is posted.
                    createBasicNotificationAndCallApplyStyle(context, data, obsalioPushObject)

                    sendPushReceivedBroadcast(context, senderId, data)

                    NMSDKModule.logger.d("Show push notification.")
                }

                ObsalioPushObject.TYPE_SILENT -> {
                    sendPushReceivedBroadcast(context, senderId, data)
                    NMSDKModule.logger.d("Silent push received.")
                }

                ObsalioPushObject.TYPE_CONFIG -> {
                    // The app config is re-requested only when the stored version is strictly
                    // lower; an equal or higher stored version is left alone.
                    if (NMSDKModule.stateManager.getAppConfigVersion() < obsalioPushObject.appConfigVersion) {
                        NMSDKModule.requestSender.sendRequestAppConfig()
                    }

                    NMSDKModule.logger.d("Config push received.")
                }

                ObsalioPushObject.TYPE_POPUP, ObsalioPushObject.TYPE_WEB_WIDGET_POPUP -> {
                    // While a force-update popup is active, popup and rate pushes are dropped, not
                    // stored.
                    if (!NMSDKModule.stateManager.isForcePopupActive()) {
                        handlePopup(
                            context,
                            Popup(
                                obsalioPushObject,
                                obsalioPushObject.getPushAction(),
                                ActionManager.isShowWebWidgetAction(obsalioPushObject)
                            )
                        )
                    }
                }

                ObsalioPushObject.TYPE_RATE -> {
                    if (!NMSDKModule.stateManager.isForcePopupActive()) {
                        // A fixed action object built here replaces the push's own action for rate
                        // pushes, and the web-widget flag is passed as false.
                        val webViewAction = JsonObject()
                        webViewAction.addProperty("at", 6)
                        handlePopup(context, Popup(obsalioPushObject, webViewAction, false))
                    }
                }

                ObsalioPushObject.TYPE_FORCE_UPDATE -> {
                    NMSDKModule.logger.i("Force update dialog in progress, other popup dialogs will be skipped.")
                    val forcePopupAction = obsalioPushObject.getPushAction()
                    // dismissCancel is set on the action object returned by getPushAction before
                    // it is handed to the popup.
                    forcePopupAction.addProperty("dismissCancel", true)
                    handlePopup(context, Popup(obsalioPushObject, forcePopupAction, false))
                    // The flag is set after handlePopup, and force-update pushes are not checked
                    // against it. It is never cleared in this class, so later popup and rate
                    // pushes stay blocked here.
                    NMSDKModule.stateManager.setForcePopupActive(true)
                }

                ObsalioPushObject.TYPE_IN_APP_MESSAGE -> handleInAppMessage(obsalioPushObject, context)
                ObsalioPushObject.TYPE_RECALL -> NMSDKModule.notificationHelper.recallNotification(obsalioPushObject)
            }
        }
    }

    /**
     * Copies the payload into a new Bundle before adding the sender id, so the caller's bundle is
     * not changed. Null data yields extras holding only the sender id.
     */
    private fun sendPushReceivedBroadcast(
        context: Context,
        senderId: String?,
        data: Bundle?
    ) {
        val receivedIntent = Intent(PushActions.ACTION_PUSH_RECEIVE).apply {
            val bundle = Bundle(data ?: Bundle())
            bundle.putString(KEY_SENDER_ID, senderId)
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtras(bundle)
            setPackage(context.packageName)
        }

        context.sendBroadcast(receivedIntent)
    }

    /**
     * First step of the notification chain. Pushes without a style or with empty content text are
     * never posted, though the caller still broadcasts them. A non-empty thumbnail path is fetched
     * first; success and failure both continue to the large-icon step with the same builder.
     */
    private fun createBasicNotificationAndCallApplyStyle(context: Context, data: Bundle, obsalioPushObject: ObsalioPushObject) {
        val pushStyle = obsalioPushObject.getPushStyle() ?: return

        if (pushStyle.contentText.isNullOrEmpty()) return

        val builder: NotificationCompat.Builder =
            NMSDKModule.notificationHelper.createNotification(data, obsalioPushObject)

        if (pushStyle.thumbnailPath.isNullOrEmpty()) {
            checkBigPictureAndContinue(context, data, obsalioPushObject, builder)
        } else {
            NMSDKModule.imageFetcher.fetch(
                pushStyle.thumbnailPath,
                object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        checkBigPictureAndContinue(context, data, obsalioPushObject, builder)
                        // Returning false lets Glide go on with its normal handling of the target;
                        // the listener only observes the load.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap, model: Any, target: Target<Bitmap>?,
                        dataSource: DataSource, isFirstResource: Boolean,
                    ): Boolean {
                        // On success the thumbnail bitmap becomes the notification's large icon
                        // before the chain continues.
                        builder.setLargeIcon(resource)

                        checkBigPictureAndContinue(context, data, obsalioPushObject, builder)
                        return false
                    }
                },
            )
        }
    }

    /**
     * Final step of the chain: picks the style step from the push style. The banner path ignores
     * the builder and hands the serialized push to a worker. Unknown styles fall back to big text.
     */
    private fun applyStyleToNotificationAndNotifyManager(
        data: Bundle,
        context: Context,
        obsalioPushObject: ObsalioPushObject,
        builder: NotificationCompat.Builder,
    ) {
        val pushStyle: ObsalioPushStyle = obsalioPushObject.getPushStyle()

        when (pushStyle.pushStyle) {
            ObsalioPushStyle.STYLE_PICTURE -> applyStyleBigPicture(pushStyle, builder, obsalioPushObject)
            ObsalioPushStyle.STYLE_CAROUSEL -> applyStyleCarousel(data, obsalioPushObject, builder)
            ObsalioPushStyle.STYLE_SLIDER -> applyStyleSlider(data, obsalioPushObject, builder)
            ObsalioPushStyle.STYLE_PRODUCT_DISCOVERY -> applyStyleProductDiscovery(data, obsalioPushObject, builder)
            ObsalioPushStyle.STYLE_BANNER -> applyStyleBanner(context, obsalioPushObject, data)
            ObsalioPushStyle.STYLE_TEXT -> applyStyleBigText(pushStyle, builder, obsalioPushObject)
            else -> applyStyleBigText(pushStyle, builder, obsalioPushObject)
        }
    }

    /**
     * Second step of the chain. An empty largeIconPath skips straight to the style step. Otherwise
     * the large icon is fetched, and success and failure both continue to the style step with the
     * same builder.
     */
    private fun checkBigPictureAndContinue(
        context: Context,
        data: Bundle,
        obsalioPushObject: ObsalioPushObject,
        builder: NotificationCompat.Builder,
    ) {
        val pushStyle: ObsalioPushStyle = obsalioPushObject.getPushStyle()

        if (pushStyle.largeIconPath.isNullOrEmpty()) {
            applyStyleToNotificationAndNotifyManager(data, context, obsalioPushObject, builder)
        } else {
            NMSDKModule.imageFetcher.fetchLargeIcon(
                pushStyle.largeIconPath,
                object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        applyStyleToNotificationAndNotifyManager(data, context, obsalioPushObject, builder)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap, model: Any, target: Target<Bitmap>?,
                        dataSource: DataSource, isFirstResource: Boolean,
                    ): Boolean {
                        applyStyleToNotificationAndNotifyManager(data, context, obsalioPushObject, builder)
                        return false
                    }
                },
            )
        }
    }

    /**
     * Title is set only when non-empty. The expanded text falls back to contentText when
     * bigContentText is empty. The notification is then posted.
     */
    private fun applyStyleBigText(
        pushStyle: ObsalioPushStyle,
        builder: NotificationCompat.Builder,
        obsalioPushObject: ObsalioPushObject,
    ) {
        val bigText: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()

        if (!pushStyle.bigContentTitle.isNullOrEmpty()) {
            bigText.setBigContentTitle(pushStyle.bigContentTitle)
        }

        if (!pushStyle.bigContentText.isNullOrEmpty()) {
            bigText.bigText(pushStyle.bigContentText)
        } else {
            bigText.bigText(pushStyle.contentText)
        }

        builder.setStyle(bigText)

        notifyManager(obsalioPushObject, builder)
    }

    /**
     * Summary text becomes contentText only when subText is empty. The picture fetch decides the
     * outcome: success posts a big-picture notification, failure falls back to big text on the
     * same builder, so the notification still appears without the image.
     */
    private fun applyStyleBigPicture(
        pushStyle: ObsalioPushStyle,
        builder: NotificationCompat.Builder,
        obsalioPushObject: ObsalioPushObject,
    ) {
        val bigPictureStyle: NotificationCompat.BigPictureStyle =
            NotificationCompat.BigPictureStyle()

        if (!pushStyle.bigContentTitle.isNullOrEmpty()) {
            bigPictureStyle.setBigContentTitle(pushStyle.bigContentTitle)
        }

        if (pushStyle.subText.isNullOrEmpty()) {
            bigPictureStyle.setSummaryText(pushStyle.contentText)
        }

        NMSDKModule.imageFetcher.fetchBigPicture(
            pushStyle.bigPicturePath,
            object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean {
                    NMSDKModule.logger
                        .d("Push image cannot be downloaded. Simple text push will be shown!")
                    // The fallback posts the notification itself, so this callback must not call
                    // notifyManager as well.
                    applyStyleBigText(pushStyle, builder, obsalioPushObject)
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap, model: Any, target: Target<Bitmap>?,
                    dataSource: DataSource, isFirstResource: Boolean,
                ): Boolean {
                    bigPictureStyle.bigPicture(resource)
                    builder.setStyle(bigPictureStyle)

                    notifyManager(obsalioPushObject, builder)
                    return false
                }
            },
        )
    }

    /**
     * Serializes the whole push with the shared Gson instance so the worker can rebuild it; the
     * notification builder is not used on this path.
     */
    private fun applyStyleBanner(
        context: Context,
        obsalioPushObject: ObsalioPushObject,
        data: Bundle,
    ) {
        val obsalioPushJson: String = GsonUtil.gson().toJson(obsalioPushObject)
        NMBannerWorker.createAndStart(context, obsalioPushJson, data)
    }

    /**
     * Waits for the product-discovery images before building; the carousel manager uses the same
     * builder and data.
     */
    private fun applyStyleProductDiscovery(
        data: Bundle,
        obsalioPushObject: ObsalioPushObject,
        builder: NotificationCompat.Builder,
    ) {
        NMSDKModule.imageFetcher.fetchProductDiscoveryPictures(
            obsalioPushObject.getPushStyle().carouselObjects,
        ) {
            // Builds the notification only when carousel objects exist. If there are none, nothing
            // is posted (for carousel and slider, NMCarouselManager.build posts nothing either).
            if (!obsalioPushObject.getPushStyle().carouselObjects.isNullOrEmpty()) {
                NMSDKModule.carouselManager.build(data, builder)
            }
        }
    }

    /**
     * Fetches the carousel images and then builds; unlike product discovery, the build runs
     * without checking the carousel list.
     */
    private fun applyStyleCarousel(
        data: Bundle,
        obsalioPushObject: ObsalioPushObject,
        builder: NotificationCompat.Builder,
    ) {
        NMSDKModule.imageFetcher.fetchCarouselPictures(
            obsalioPushObject.getPushStyle().carouselObjects,
        ) {
            NMSDKModule.carouselManager.build(data, builder)
        }
    }

    /**
     * Same flow as the carousel path, using the slider image fetch before the carousel manager
     * builds.
     */
    private fun applyStyleSlider(
        data: Bundle,
        obsalioPushObject: ObsalioPushObject,
        builder: NotificationCompat.Builder,
    ) {
        NMSDKModule.imageFetcher.fetchSliderPictures(
            obsalioPushObject.getPushStyle().carouselObjects,
        ) {
            NMSDKModule.carouselManager.build(data, builder)
        }
    }

    /**
     * build() runs only at posting time, so the icon and style set earlier in the chain are
     * included.
     */
    private fun notifyManager(obsalioPushObject: ObsalioPushObject, builder: NotificationCompat.Builder) {
        NMSDKModule.notificationHelper.notifyNotification(obsalioPushObject, builder.build())
    }

    /**
     * Instant-show messages continue only while the app is foregrounded; other messages always
     * continue to storage. Example: instant while backgrounded is dropped, non-instant while
     * backgrounded is stored, and instant while foregrounded is stored and then shown or removed.
     */
    private fun handleInAppMessage(obsalioPushObject: ObsalioPushObject, context: Context) {
        if (!obsalioPushObject.isInstantShow || NMActivityLifecycleCallbacksHandler.foregrounded) {
            val inAppMessage = InAppMessage(
                obsalioPushObject.getInAppMessageAction(),
                obsalioPushObject.getPushId(),
                obsalioPushObject.getPushInstanceId(),
                obsalioPushObject.getPushAction(),
                obsalioPushObject.getPopupExpirationTime(),
            )

            NMSDKModule.stateManager.putInAppMessage(inAppMessage) {
                // A false result from storing ends the flow, and nothing is shown.
                if (!it) {
                    return@putInAppMessage
                }

                // Shown only when the app is active, UI presentation is allowed and no in-app
                // message is already showing. Otherwise an instant message is removed again, and a
                // non-instant one stays stored.
                if (NMSDKModule.stateManager.isAppActive() && NMSDKModule.stateManager.getAllowUIPresentation() && !NMSDKModule.inAppMessageManager.isShown) {
                    NMSDKModule.inAppMessageManager.show(context, inAppMessage)
                    NMSDKModule.logger.d("Present in-app message.")
                } else if (obsalioPushObject.isInstantShow) {
                    NMSDKModule.logger
                        .d("in-app message couldn't present, instant show in-app message will not be stored for future presentation.")
                    NMSDKModule.stateManager.removeInAppMessage()
                } else {
                    NMSDKModule.logger.d("Store in-app message for future presentation.")
                }
            }
        } else {
            NMSDKModule.logger.d("App is on background, instant show in-app message will not be stored for future presentation.")
        }
    }

    /**
     * When the app is backgrounded or UI presentation is disallowed, instant-show popups are
     * dropped and others are stored for later. Otherwise the popup's action runs at once. Callers
     * must pass a non-null context whenever the popup can be presented.
     */
    fun handlePopup(context: Context?, popup: Popup) {
        if (!NMActivityLifecycleCallbacksHandler.foregrounded || !NMSDKModule.stateManager
                .getAllowUIPresentation()
        ) {
            if (popup.isInstantShow) {
                NMSDKModule.logger
                    .d("Popup couldn't present, instant show popup will not be stored for future presentation.")
                return
            }

            NMSDKModule.stateManager.putPopup(popup) { result ->
                if (result) {
                    NMSDKModule.logger.d("Popup stored for future presentation.")
                }
            }

            return
        }

        NMSDKModule.actionManager
            .performAction(context!!, popup.action, ActionManager.ActionSource.RECEIVED_POPUP, popup)
        NMSDKModule.logger.d("Present popup.")
    }

    /**
     * Re-parses the push from the stored bundle and fires the host callback that matches the
     * recorded action. Callbacks use NMMainModule.context, not a caller's context. pushActionInfo
     * is cleared even when nothing was recorded or no callbacks are registered.
     */
    fun callPushActionCallbackByPushType() {
        val pushInfo = pushActionInfo
        if (pushInfo != null) {
            val actionType = pushInfo.first
            val bundle = pushInfo.second

            val pushObject: ObsalioPushObject? = ObsalioUtils.createPushObjectFromBundle(bundle)

            when (actionType) {
                PushActions.ACTION_PUSH_OPEN -> Obsalio.nmPushActionCallbacks?.onPushOpen(
                    NMMainModule.context, bundle, pushObject
                )

                PushActions.ACTION_CAROUSEL_PUSH_OPEN -> {
                    // Bundle.getInt returns 0 when the key is absent, so a missing index selects
                    // the first carousel item.
                    val carouselIndex =
                        bundle.getInt(NMCarouselManager.KEY_CAROUSEL_PUSH_START_INDEX)
                    Obsalio.nmPushActionCallbacks?.onPushOpen(
                        NMMainModule.context, bundle, pushObject
                    )
                    // For carousel opens, onPushOpen fires first, and item selection is reported
                    // only when the parsed push has a carousel list.
                    val carouselList = pushObject!!.getPushStyle().carouselObjects
                    if (carouselList != null) {
                        Obsalio.nmPushActionCallbacks?.onCarouselObjectSelected(
                            NMMainModule.context,
                            bundle,
                            pushObject,
                            carouselIndex,
                            carouselList[carouselIndex]
                        )
                    }
                }

                PushActions.ACTION_PUSH_BUTTON_CLICKED -> Obsalio.nmPushActionCallbacks?.onPushButtonClicked(
                    NMMainModule.context, bundle, pushObject
                )
            }
        }

        pushActionInfo = null
    }

    /**
     * Ignored for a null push or when the SDK state is killed. Otherwise the main action runs with
     * no notification id, so nothing is cancelled, and images are cleared by default.
     */
    fun handlePushOpen(
        context: Context,
        bundle: Bundle,
        obsalioPushObject: ObsalioPushObject?,
    ) {
        if (obsalioPushObject == null || NMSDKModule.stateManager.getSdkState().isKilled) {
            return
        }

        executePushOpenFlow(context, bundle, obsalioPushObject, PushActions.ACTION_PUSH_OPEN, obsalioPushObject.getPushAction(), null)
    }

    /**
     * A null carousel list or a null item at the tapped index ends silently. The flow cancels the
     * notification, clears images, and clears the stored carousel index when a session exists.
     */
    fun handleCarouselPushOpen(
        context: Context,
        bundle: Bundle,
        obsalioPushObject: ObsalioPushObject?,
        notificationId: Int,
        carouselPushCurrentIndex: Int,
    ) {
        if (obsalioPushObject == null || NMSDKModule.stateManager.getSdkState().isKilled) {
            return
        }

        val carouselList = obsalioPushObject.getPushStyle().carouselObjects
        if (carouselList != null) {
            val carouselObject = carouselList[carouselPushCurrentIndex] ?: return

            executePushOpenFlow(
                context,
                bundle,
                obsalioPushObject,
                PushActions.ACTION_CAROUSEL_PUSH_OPEN,
                carouselObject.action,
                carouselObject.id,
                true,
                notificationId, {
                    NMSDKModule.stateManager.clearWaitingCarouselObjectIndexDelayedOneSec()
                }
            )
        }
    }

    /**
     * Needs both a push and a button action, and does nothing when the SDK is killed. Images are
     * kept, clearCache being false, and the stored button index is cleared when a session exists.
     */
    fun handlePushButtonClicked(
        context: Context,
        bundle: Bundle,
        obsalioPushObject: ObsalioPushObject?,
        interactiveAction: ObsalioInteractiveAction?,
        notificationId: Int,
    ) {
        if (obsalioPushObject == null || interactiveAction == null || NMSDKModule.stateManager.getSdkState().isKilled) {
            return
        }

        executePushOpenFlow(
            context,
            bundle,
            obsalioPushObject,
            PushActions.ACTION_PUSH_BUTTON_CLICKED,
            interactiveAction.action,
            interactiveAction.id,
            false,
            notificationId,
        ) { NMSDKModule.stateManager.clearWaitingInteractiveActionIndexDelayedOneSec() }
    }

    /**
     * Shared open flow. It cancels the notification, then records pushActionInfo and the push ids
     * before branching, so both paths see them. Without a session id, and when the action is not
     * handled in the background, it only opens the app: no event is sent and pushActionInfo stays
     * for later. Otherwise it sends the open event, performs the action with the host callbacks as
     * completion, and clears state.
     */
    private fun executePushOpenFlow(
        context: Context,
        bundle: Bundle,
        obsalioPushObject: ObsalioPushObject,
        actionType: String,
        actionObject: JsonObject?,
        pushItemId: String? = null,
        clearCache: Boolean = true,
        notificationId: Int? = null,
        onSessionClear: (() -> Unit)? = null,
    ) {
        if (notificationId != null) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(notificationId)
        }

        pushActionInfo = Pair(actionType, bundle)
        NMSDKModule.stateManager.updatePushIdAndPushInstanceId(obsalioPushObject.pushId, obsalioPushObject.pushInstanceId)

        // A session id counts only when it is non-null and non-empty.
        val hasSessionInfo = !NMSDKModule.stateManager.getIdentifiers().getSessionId().isNullOrEmpty()

        val needOpenPushEvent =
            hasSessionInfo || NMSDKModule.actionManager.shouldHandleNotificationInBackground(actionObject)
        if (!needOpenPushEvent) {
            NMSDKModule.actionManager.openApp(context)

            if (NMSDKModule.stateManager.getSdkState().isHolding) {
                // A new scope not tied to any lifecycle: after 500 ms it replays whatever waiting
                // push the state manager holds, but only while the SDK state is holding.
                CoroutineScope(Dispatchers.Default).launch {
                    delay(500)
                    handleWaitingPushObject(context)
                }
            }

            return
        }

        // A non-null item id, from a carousel item or button, produces the three-argument open
        // event; otherwise the two-argument one.
        NMSDKModule.requestSender.sendRequestEvent(
            pushItemId?.let { EventPushOpen(obsalioPushObject.pushId, obsalioPushObject.pushInstanceId, it) }
                ?: EventPushOpen(obsalioPushObject.pushId, obsalioPushObject.pushInstanceId)
        )
        // The completion callback fires the host callbacks only after the action manager has
        // handled the action.
        NMSDKModule.actionManager.performAction(context, actionObject, ActionManager.ActionSource.CLICKED_PUSH) { callPushActionCallbackByPushType() }
        if (clearCache) {
            NMSDKModule.imageFetcher.clearCache(obsalioPushObject.pushId)
        }
        if (notificationId != null) {
            NMSDKModule.notificationHelper.setNotificationState(notificationId, false)
        }
        // Waiting state is cleared only when a session exists. A background-handled open without a
        // session leaves it for handleWaitingPushObject.
        if (hasSessionInfo) {
            NMSDKModule.stateManager.clearWaitingPushObjectDelayedOneSec()
            onSessionClear?.invoke()
        }
    }

    /**
     * A null push is ignored. Otherwise the dismiss event is sent, cached images are cleared and
     * the notification state is marked false.
     */
    fun handlePushDismiss(obsalioPushObject: ObsalioPushObject?, notificationId: Int) {
        if (obsalioPushObject == null) {
            return
        }

        NMSDKModule.requestSender.sendRequestPushDismissEvent(
            EventPushDismiss(
                obsalioPushObject.pushId,
                obsalioPushObject.pushInstanceId
            )
        )
        NMSDKModule.imageFetcher.clearCache(obsalioPushObject.pushId)
        NMSDKModule.notificationHelper.setNotificationState(notificationId, false)
        NMSDKModule.logger.d("Send push dismissed event.")
    }

    /**
     * Presents a push from inside the app. Standard pushes run their main action. Interactive
     * pushes without buttons do the same; with buttons they show a dialog whose buttons perform
     * their actions and report an open event with the button id. Other types do nothing. Showing
     * the dialog needs a context that can host a window, such as an Activity.
     */
    fun handlePushObject(context: Context, obsalioPushObject: ObsalioPushObject) {
        when (obsalioPushObject.pushType) {
            ObsalioPushObject.TYPE_STANDARD -> NMSDKModule.actionManager
                .performAction(context, obsalioPushObject.getPushAction())

            ObsalioPushObject.TYPE_INTERACTIVE -> {
                if (obsalioPushObject.interactiveActions.isNullOrEmpty()) {
                    NMSDKModule.actionManager
                        .performAction(context, obsalioPushObject.getPushAction())
                } else {
                    val builder = AlertDialog.Builder(context)
                    val pushStyle = obsalioPushObject.getPushStyle()

                    if (!pushStyle.contentTitle.isNullOrEmpty()) {
                        builder.setTitle(pushStyle.contentTitle)
                    }

                    // Message falls back from bigContentText to contentText, matching the big-text
                    // notification.
                    if (!pushStyle.bigContentText.isNullOrEmpty()) {
                        builder.setMessage(pushStyle.bigContentText)
                    } else {
                        builder.setMessage(pushStyle.contentText)
                    }

                    val interactiveActions = obsalioPushObject.interactiveActions!!
                    val positiveAction = interactiveActions[0]
                    builder.setPositiveButton(positiveAction.getActionTitle()) { _, _ ->
                        NMSDKModule.actionManager.performAction(context, positiveAction.action)

                        NMSDKModule.requestSender.sendRequestEvent(
                            EventPushOpen(
                                obsalioPushObject.getPushId(),
                                obsalioPushObject.getPushInstanceId(),
                                positiveAction.getId()
                            )
                        )
                    }

                    // Exactly two actions add a negative button. Any other count shows only the
                    // first action, so with three actions the second and third never appear.
                    if (interactiveActions.size == 2) {
                        val negativeAction = interactiveActions[1]
                        builder.setNegativeButton(negativeAction.getActionTitle()) { _, _ ->
                            NMSDKModule.actionManager.performAction(context, negativeAction.action)

                            NMSDKModule.requestSender.sendRequestEvent(
                                EventPushOpen(
                                    obsalioPushObject.getPushId(),
                                    obsalioPushObject.getPushInstanceId(),
                                    negativeAction.getId()
                                )
                            )
                        }
                    }

                    builder.show()
                }
            }
        }
    }
}
