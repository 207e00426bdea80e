/*
 * Facade the app calls: a singleton that holds the provider component and the app's callbacks, and
 * forwards each call to the NMSDKModule services (request sender, executor, push, state, action,
 * location and tracking managers). init must run first: it sets logging, DI and the serialization
 * rule, stores key, URL, pinning and animation styles in the state manager, marks the SDK
 * operating, starts the components, picks the provider and registers push. Almost every later call
 * first goes through refused, which logs and, for calls that take a callback, answers it with an
 * error while the SDK is uninitialized or killed.
 */
package com.obsalio

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.obsalio.callbacks.NMDeeplinkCallback
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import com.obsalio.callbacks.NMInboxStatusCountCallback
import com.obsalio.callbacks.NMPushActionCallbacks
import com.obsalio.callbacks.NMResultCallback
import com.obsalio.callbacks.NMUpdateUserProfileListener
import com.obsalio.callbacks.ObsalioNetworkRequestCallback
import com.obsalio.callbacks.NMPushPresentationCallbacks
import com.obsalio.callbacks.NMWebWidgetCallbacks
import com.obsalio.core.NMNotificationPermissionListener
import com.obsalio.core.NMSDKModule
import com.obsalio.core.ObsalioConfig
import com.obsalio.core.SDKState
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.NMPermissionUtil
import com.obsalio.core.util.NMVersionChecker
import com.obsalio.data.NMCategoryPreference
import com.obsalio.data.NMCategoryPreferenceFilter
import com.obsalio.data.NMCategoryPreferenceUpdate
import com.obsalio.data.NMCouponDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import com.obsalio.data.NMInboxStatusCount
import com.obsalio.data.ObsalioInboxCountFilter
import com.obsalio.inbox.ResponseInboxCount

/**
 * The SDK's entry point for the app: Obsalio.init(configuration) once, in Application.onCreate,
 * then the calls below.
 */
object Obsalio {

    /**
     * The push/location/referrer service module the app handed in (ObsalioConfiguration providers).
     * Setting it later runs the location operations that waited for it.
     */
    @JvmStatic
    var nmProviderComponent: NMProviderComponent? = null
        set(value) {
            // Assigned before onProviderRegistered, so the getter already returns the new
            // component while the waiting work runs.
            field = value
            // Setting null only clears the field; the executor is not told.
            if (value != null) NMSDKModule.obsalioExecutor.onProviderRegistered()
        }

    @JvmStatic
    var nmPushActionCallbacks: NMPushActionCallbacks? = null

    @JvmStatic
    var nmInAppMessageActionCallbacks: NMInAppMessageActionCallbacks? = null

    @JvmStatic
    var nmWebWidgetCallbacks: NMWebWidgetCallbacks? = null

    @JvmStatic
    var nmPushPresentationCallbacks: NMPushPresentationCallbacks? = null

    @JvmStatic
    var nmDeeplinkCallback: NMDeeplinkCallback? = null

    /**
     * Told the segments the device is in each time a session opens.
     */
    @JvmStatic
    var initSessionCallback: NMResultCallback<ObsalioInitSessionResult>? = null

    /**
     * Starts the SDK with the app's configuration. Without an API key nothing starts and the SDK
     * stays uninitialized.
     */
    @JvmStatic
    fun init(configuration: ObsalioConfiguration) {
        val logger = NMSDKModule.logger
        // The level is applied before the key check, so even a refused init logs at the configured
        // level.
        logger.logLevel = configuration.logLevel
        // isBlank also rejects a key of spaces only. This return comes before DI or any state is
        // set, so if no earlier init succeeded, shouldInitialize stays true and every call is
        // refused.
        if (configuration.apiKey.isBlank()) {
            logger.e("Obsalio init failed: the configuration has no API key.")
            return
        }
        // The components get the application context, not whatever context build received.
        val context = configuration.context.applicationContext
        NMMainModule.initializeDI(context)
        // Must be set before anything is serialized: GsonUtil caches its instance.
        GsonUtil.isSerializeRuleDisabled = configuration.disableSerializeRule
        NMVersionChecker.checkCompatibility()

        // Every init overwrites these five callbacks with the configuration's values, null
        // included, so a callback assigned directly before init is lost.
        nmPushActionCallbacks = configuration.nmPushActionCallbacks
        nmInAppMessageActionCallbacks = configuration.nmInAppMessageActionCallbacks
        nmWebWidgetCallbacks = configuration.nmWebWidgetCallbacks
        nmPushPresentationCallbacks = configuration.nmPushPresentationCallbacks
        nmDeeplinkCallback = configuration.nmDeeplinkCallback

        // The asset config is optional; when load gives null, only the configuration's values are
        // used and the pin list is empty.
        val fileConfig = ObsalioConfig.load(context)
        val stateManager = NMSDKModule.stateManager
        stateManager.setApiKey(configuration.apiKey)
        // A null baseUrl leaves the state manager's URL as it was.
        configuration.baseUrl?.let { stateManager.setBaseUrl(it) }
        // The configuration wins over the file. The file's pin keys are used only when the
        // configuration's list is null; an empty list still wins.
        stateManager.setSslPinKeys(configuration.sslPinKeys ?: fileConfig?.sslPinKeys ?: emptyList())
        stateManager.setUsePushInstanceId(configuration.usePushInstanceId)
        // Animation styles come only from the file; without it the state manager keeps its own.
        fileConfig?.let {
            stateManager.setPopupAnimationStyle(it.popupAnimationStyle)
            stateManager.setBannerAnimationStyle(it.bannerAnimationStyle)
        }
        // From here on refused lets calls through, including any made while the components start
        // and while push registers below.
        stateManager.setSdkState(SDKState.OPERATING)
        NMInitializer.initializeComponents(context)

        // Only the first provider is used and any others are ignored. With none, the component is
        // set to null, which also clears one left by an earlier init, and push is not registered.
        nmProviderComponent = configuration.providers?.firstOrNull()?.getProviderComponent()
        nmProviderComponent?.let { component ->
            val senderId = if (component.provider.contains("hms", true)) {
                configuration.huaweiSenderId ?: fileConfig?.huaweiSenderId
            } else {
                // An empty firebaseSenderId falls back to the file; init(ObsalioParams) passes an
                // empty id, so that path always takes the file's.
                configuration.firebaseSenderId.ifEmpty { fileConfig?.firebaseSenderId }
            }
            // When neither source has an id, push is not registered.
            senderId?.let { NMSDKModule.pushManager.registerPush(context, it) }
        }
        // Sends what an earlier run left in storage once a session is open.
        NMSDKModule.networkManager.resumeQueue()
        logger.i("Obsalio was initialized.")
    }

    /**
     * Starts the SDK from ObsalioParams, with the app's context that androidx.startup handed to
     * NMInitializer; the push sender id then comes from assets/obsalio-config.json.
     */
    @JvmStatic
    fun init(params: ObsalioParams) {
        // Builds the same configuration that init(configuration) takes, so both paths run the same
        // start-up; only key, URL and providers come from params, and everything else keeps the
        // builder's defaults.
        val builder = ObsalioConfiguration.Builder().apiKey(params.apiKey).baseUrl(params.baseUrl).firebaseSenderId("")
        params.providers.forEach { builder.addProvider(it) }
        // NMMainModule.context must already hold the app's context here, because it becomes the
        // configuration's context.
        init(builder.build(NMMainModule.context))
    }

    /**
     * Logs that the SDK can't take a call now ([what] it refused) and tells a waiting caller through
     * [onRefused]; false when the SDK is initialized.
     */
    private inline fun refused(what: String, onRefused: (ObsalioError) -> Unit = {}): Boolean {
        // Returns false, letting the caller go on, whenever the SDK can take calls; onRefused runs
        // only on a refusal. Because the function is inline, the lambdas passed by callers create
        // no objects.
        if (!shouldInitialize()) return false
        NMSDKModule.logger.e("Obsalio is not initialized: $what.")
        // The same general error is given for every refused call, whichever action it was.
        onRefused(ObsalioError.generalInstance("Obsalio is not initialized."))
        return true
    }

    /**
     * True while the SDK can't take calls: init has not run (or had no API key), or the SDK was
     * killed.
     */
    @JvmStatic
    fun shouldInitialize(): Boolean {
        val state = NMSDKModule.stateManager.getSdkState()
        // A killed SDK counts the same as one never started: after kill every guarded call is
        // refused until init runs again and sets OPERATING.
        return state == SDKState.UNINITIALIZED || state.isKilled
    }

    /**
     * Sends an event: one of the classes in com.obsalio.events, or ObsalioEventGeneric with the
     * app's own code and attributes.
     */
    @JvmStatic
    fun sendEvent(event: ObsalioEvent) {
        // A refused event is dropped, not queued: it is only logged.
        if (refused("the event was not sent")) return
        NMSDKModule.requestSender.sendRequestEvent(event)
    }

    /**
     * Asks the user for the location permission through ObsalioActivityPermission; the new status
     * goes to the backend (n:la) and, once granted, the geofences are set up.
     */
    @JvmStatic
    fun requestLocationPermission() {
        if (refused("the location permission was not requested")) return
        val context = NMMainModule.context
        // Started from the app context, so no activity needs to be on screen; the permission
        // screen does the asking.
        context.startActivity(
            ObsalioActivityPermission.newIntent(context, ObsalioActivityPermission.LOCATION_PERMISSION)
        )
    }

    /**
     * Sets how many of the app config's geofences the provider keeps active at once.
     */
    @JvmStatic
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int) {
        if (refused("the geofence limit was not set")) return
        // The limit is passed on unchecked; zero or negative values are left to the location
        // manager.
        NMSDKModule.locationManager.setActiveGeofenceLimit(activeGeofenceLimit)
    }

    /**
     * Tells the callback the success or failure of each reported request type
     * (ObsalioNetworkRequestType); null stops the reports.
     */
    @JvmStatic
    fun setNetworkRequestCallback(callback: ObsalioNetworkRequestCallback?) {
        // Unlike the other calls this is not checked against the SDK state, so the callback can be
        // set or cleared before init or after kill.
        NMSDKModule.networkRequestCallbackProvider.callback = callback
    }

    /**
     * Identifies the user. Without a callback the request is queued, kept across starts and
     * retried; with one it is sent at once and the callback gets the user's segments.
     */
    @JvmStatic
    @JvmOverloads
    fun identify(nmUser: NMUser, callback: NMResultCallback<ObsalioUserIdentifyResult>? = null) {
        // On a refusal the callback, if any, gets (null, error), and the identify request is
        // neither queued nor sent.
        if (refused("the user was not identified") { callback?.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.identify(nmUser, callback)
    }

    /**
     * Sends the attributes set, unset, added or removed on the profile; the listener gets the
     * error, null on success.
     */
    @JvmStatic
    @JvmOverloads
    fun updateUserProfile(nmUserProfile: NMUserProfile, listener: NMUpdateUserProfileListener? = null) {
        if (refused("the user profile was not updated") { listener?.onUpdateUserProfile(it) }) return
        // The response itself is ignored: only the error reaches the listener, with null meaning
        // success.
        NMSDKModule.requestSender.sendRequestUserProfileUpdate(nmUserProfile) { _, error ->
            listener?.onUpdateUserProfile(error)
        }
    }

    /**
     * Sets whether the user allows email; queued, kept across starts and retried.
     */
    @JvmStatic
    fun setEmailPermission(isAllowed: Boolean) {
        if (refused("the email permission was not set")) return
        NMSDKModule.requestSender.sendRequestEmailPermission(isAllowed)
    }

    /**
     * The SMS counterpart of setEmailPermission, with the same refusal rule and its own request.
     */
    @JvmStatic
    fun setSmsPermission(isAllowed: Boolean) {
        if (refused("the SMS permission was not set")) return
        NMSDKModule.requestSender.sendRequestSmsPermission(isAllowed)
    }

    /**
     * The WhatsApp counterpart of setEmailPermission, with the same refusal rule and its own
     * request.
     */
    @JvmStatic
    fun setWhatsAppPermission(isAllowed: Boolean) {
        if (refused("the WhatsApp permission was not set")) return
        NMSDKModule.requestSender.sendRequestWhatsAppPermission(isAllowed)
    }

    /**
     * Gets whether the user allows email, as the backend holds it.
     */
    @JvmStatic
    fun getEmailPermission(callback: NMResultCallback<Boolean>) {
        // A required callback, so a refusal always answers it with (null, error).
        if (refused("the email permission was not fetched") { callback.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.getEmailPermission(callback)
    }

    /**
     * Same path as getEmailPermission, for the SMS setting.
     */
    @JvmStatic
    fun getSmsPermission(callback: NMResultCallback<Boolean>) {
        if (refused("the SMS permission was not fetched") { callback.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.getSmsPermission(callback)
    }

    /**
     * Same path as getEmailPermission, for the WhatsApp setting.
     */
    @JvmStatic
    fun getWhatsAppPermission(callback: NMResultCallback<Boolean>) {
        if (refused("the WhatsApp permission was not fetched") { callback.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.getWhatsAppPermission(callback)
    }

    /**
     * Gets the user's category preferences, each with its channels, as far as the filter selects.
     */
    @JvmStatic
    fun getCategoryPreferences(filter: NMCategoryPreferenceFilter, callback: NMResultCallback<List<NMCategoryPreference>>) {
        if (refused("the category preferences were not fetched") { callback.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.getCategoryPreferences(filter, callback)
    }

    /**
     * Opts the user in or out of a category, or of one channel of it.
     */
    @JvmStatic
    @JvmOverloads
    fun setCategoryPreference(update: NMCategoryPreferenceUpdate, callback: NMResultCallback<Unit>? = null) {
        // The callback is optional; when it is null, a refusal is only logged.
        if (refused("the category preference was not set") { callback?.onResult(null, it) }) return
        NMSDKModule.obsalioExecutor.setCategoryPreference(update, callback)
    }

    /**
     * Fetches one page (from 1) of at most max coupons of the user.
     */
    @JvmStatic
    fun fetchCoupons(page: Int, max: Int, callback: NMResultCallback<List<NMCouponDetail>>) {
        if (refused("the coupons were not fetched") { callback.onResult(null, it) }) return
        // page and max are passed on unchecked.
        NMSDKModule.obsalioExecutor.fetchCoupons(page, max, callback)
    }

    /**
     * Fetches the remote config values by key. From Java, pass an NMRemoteConfigCallback as the
     * continuation: it is told the values, or the error's text, on the main thread.
     */
    @JvmStatic
    suspend fun fetchRemoteConfig(): HashMap<String, RemoteConfigEntry>? = withContext(Dispatchers.IO) {
        // Unlike the other calls, a refusal here throws IllegalStateException instead of logging,
        // so the caller must be ready to catch it; the whole call runs on the IO dispatcher.
        check(!shouldInitialize()) { "Obsalio is not initialized: the remote config was not fetched." }
        // Bridges the callback API to the coroutine: on success it resumes with the map, which may
        // be null; on an error it throws an Exception whose message is the error's text.
        suspendCoroutine { continuation ->
            NMSDKModule.obsalioExecutor.fetchRemoteConfig { data, error ->
                if (error == null) continuation.resume(data)
                else continuation.resumeWithException(Exception(error.toString()))
            }
        }
    }

    /**
     * Sends what is queued, then holds every request until resume.
     */
    @JvmStatic
    fun hold() {
        // Refused while uninitialized or killed, so hold has no effect before init.
        if (refused("it was not put on hold")) return
        NMSDKModule.obsalioExecutor.hold()
    }

    /**
     * Ends a hold: the queued requests go out.
     */
    @JvmStatic
    fun resume() {
        // Refused in the same states as hold, so a hold can't be ended after kill.
        if (refused("it was not resumed")) return
        NMSDKModule.obsalioExecutor.resume()
    }

    /**
     * Stops the SDK until init is called again.
     */
    @JvmStatic
    fun kill() {
        // Also refused when the SDK is already killed, so a second kill only logs.
        if (refused("there is nothing to kill")) return
        NMSDKModule.obsalioExecutor.kill()
    }

    /**
     * Nothing leaves the device until startDataTransfer; requests made meanwhile wait in the queue.
     */
    @JvmStatic
    fun stopDataTransfer() {
        // Stopping and starting are separate from hold and resume; each pair goes to its own
        // executor call.
        if (refused("data transfer was not stopped")) return
        NMSDKModule.obsalioExecutor.stopDataTransfer()
    }

    @JvmStatic
    fun startDataTransfer() {
        // Refused while uninitialized or killed, like stopDataTransfer.
        if (refused("data transfer was not started")) return
        NMSDKModule.obsalioExecutor.startDataTransfer()
    }

    /**
     * Shows the web widget at [url]: in the app's own [webView], or in the SDK's widget screen
     * when it is null.
     */
    @JvmStatic
    @JvmOverloads
    fun displayWidget(url: String, webView: WebView? = null, callback: ObsalioWebViewCallback? = null) {
        if (refused("the widget was not shown")) return
        // Both cases go to the action manager, with the optional callback passed along.
        NMSDKModule.actionManager.displayWidget(url, webView, callback)
    }

    /**
     * The provider module's new push token (its onNewToken): the app is told through
     * onPushRegister and the backend gets it when it changed, or always with forceToSend.
     */
    @JvmStatic
    fun handlePushToken(context: Context, token: String?, forceToSend: Boolean) {
        if (refused("the push token was not handled")) return
        // A null token is passed on as is.
        NMSDKModule.pushManager.handlePushToken(context, token, forceToSend)
    }

    /**
     * The provider module's remote message (its onMessageReceived): the provider turns it into a
     * bundle, and an Obsalio push ("_nm") is acted on by its type; any other is passed to the app.
     */
    @JvmStatic
    fun handlePushMessage(context: Context, remoteMessage: Any?) {
        if (refused("the push message was not handled")) return
        // Read once into a local, so the null check and the call below see the same component even
        // if the property changes in between.
        val provider = nmProviderComponent
        if (provider == null) {
            NMSDKModule.logger.e("Obsalio Provider component not found!! -handlePushMessage() was failed")
            return
        }
        // Only the provider knows its message type, so it turns remoteMessage into a sender id and
        // a bundle.
        provider.getBundleFromRemoteMsg(remoteMessage, object : RemoteMessageResult {
            override fun onRemoteMessageParsed(senderId: String?, bundle: Bundle?, error: String?) {
                // Any non-empty error stops handling. A null or empty error is passed on even when
                // the bundle is null.
                if (!error.isNullOrEmpty()) {
                    NMSDKModule.logger.e(error)
                    return
                }
                // Uses the context given to handlePushMessage, which the listener captures.
                NMSDKModule.pushManager.handlePushMessage(context, senderId, bundle)
            }
        })
    }

    /**
     * Turns push on as the app's own setting and tells the backend (source app).
     */
    @JvmStatic
    fun enablePush() {
        if (refused("push was not enabled")) return
        // The stored app-source state changes at once; the backend hears of it through the request
        // sender.
        NMSDKModule.stateManager.putNotificationState(PushManager.PUSH_STATE_SOURCE_APP, true)
        NMSDKModule.requestSender.sendRequestPushEnable(PushManager.PUSH_STATE_SOURCE_APP)
    }

    /**
     * Turns push off as the app's own setting and tells the backend (source app).
     */
    @JvmStatic
    fun disablePush() {
        if (refused("push was not disabled")) return
        // The same order as enablePush: local state first, then the request.
        NMSDKModule.stateManager.putNotificationState(PushManager.PUSH_STATE_SOURCE_APP, false)
        NMSDKModule.requestSender.sendRequestPushDisable(PushManager.PUSH_STATE_SOURCE_APP)
    }

    /**
     * Whether the system lets the app post notifications.
     */
    @JvmStatic
    fun areNotificationsEnabled(): Boolean = NMSDKModule.obsalioExecutor.areNotificationsEnabled()

    /**
     * Asks the user for the notification permission (API 33+) through
     * ObsalioActivityPushNotificationPermission; the listener is told once whether notifications
     * are allowed. Below API 33, or without POST_NOTIFICATIONS in the manifest, it is told the
     * current state at once.
     */
    @JvmStatic
    fun requestNotificationPermission(listener: NMNotificationPermissionListener?) {
        if (refused("the notification permission was not requested")) return
        val context = NMMainModule.context
        // Example: on API 32, or on API 33 without the permission in the manifest, the listener
        // gets areNotificationsEnabled() at once and no screen opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            !NMPermissionUtil.hasNotificationPermissionsInManifest(context)) {
            listener?.onSuccess(areNotificationsEnabled())
            return
        }
        // Stored before the screen starts, so the permission activity's result can reach it; with
        // a null listener the screen still opens.
        NMSDKModule.obsalioExecutor.setNotificationPermissionListener(listener)
        // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the app context
        // rather than from an activity.
        context.startActivity(
            Intent(context, ObsalioActivityPushNotificationPermission::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Acts on a push the app hands in (e.g. an inbox message): type 1 runs its action; type 2
     * with buttons asks in a dialog first, so the context must then be an AppCompat activity.
     */
    @JvmStatic
    fun handlePushObject(context: Context, pushObject: ObsalioPushObject) {
        if (refused("the push object was not handled")) return
        // Refused calls leave the push object unhandled and tell no one but the log.
        NMSDKModule.pushManager.handlePushObject(context, pushObject)
    }

    /**
     * Tells that a Compose element is shown; it is named within the current page ("Page|id").
     */
    @JvmStatic
    fun trackComposeView(viewIdentifier: String) {
        if (refused("the view was not tracked")) return
        // Example: viewIdentifier "buy" on page "Main" is named "Main|buy".
        NMSDKModule.autoTracking.trackComposeView(viewIdentifier)
    }

    /**
     * Tells that the user acted on a Compose element; it is named within the current page ("Page|id").
     */
    @JvmStatic
    fun trackComposeAction(viewIdentifier: String) {
        if (refused("the action was not tracked")) return
        // Named the same way as trackComposeView, but reported as an action.
        NMSDKModule.autoTracking.trackComposeAction(viewIdentifier)
    }

    /**
     * Fetches the first page of the inbox messages the filter selects; the callback gets the
     * ObsalioInbox, which fetches the next pages and sets the status of its messages.
     */
    @JvmStatic
    fun fetchInbox(filter: ObsalioInboxFilter, callback: ObsalioInbox.ObsalioInboxFetchCallback) {
        if (refused("the inbox was not fetched") { callback.onFetchInbox(null, it) }) return
        // Each call makes a new ObsalioInbox, and the paging state lives in that object, so later
        // pages must be fetched through the instance the callback received.
        ObsalioInbox(NMSDKModule.requestSender, filter).fetchFirstPage(callback)
    }

    /**
     * Fetches the first page of the inbox categories, each with its counts per status and its
     * latest message; the callback gets the ObsalioInboxCategory, which fetches the next pages.
     */
    @JvmStatic
    fun fetchInboxCategory(filter: ObsalioCategoryFilter, callback: ObsalioInboxCategory.ObsalioInboxCategoryCallback) {
        if (refused("the inbox categories were not fetched") { callback.onFetchCategory(null, it) }) return
        // Like fetchInbox: each call starts a fresh ObsalioInboxCategory at page one.
        ObsalioInboxCategory(NMSDKModule.requestSender, filter).fetchFirstPage(callback)
    }

    /**
     * Fetches the inbox message counts per status for the filter's status, categories and expiry.
     */
    @JvmStatic
    fun getInboxCountForStatus(filter: ObsalioInboxCountFilter, callback: NMInboxStatusCountCallback) {
        if (refused("the inbox count was not fetched") { callback.onInboxStatusCount(null, it) }) return
        // The filter's fields are passed separately. The response is cast, so anything that is not
        // a ResponseInboxCount gives a null count.
        NMSDKModule.requestSender.sendRequestInboxCountFetch(
            filter.nmInboxStatus, filter.includeExpired, filter.categoryList
        ) { response, error ->
            val count = (response as? ResponseInboxCount)?.let { NMInboxStatusCount(it.inboxStatusCountList ?: HashMap()) }
            // The error is passed through unchanged alongside the count.
            callback.onInboxStatusCount(count, error)
        }
    }
}
