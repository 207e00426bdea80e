/*
 * Holds the SDK's runtime state in one object: configuration, identifiers, screen and push state,
 * a pending popup and in-app message, location, referrer and tracked apps. Values that must
 * survive a restart are read lazily from NMSDKModule's Storage on first access and cached in a
 * field. Many of these fields have a loaded flag, so a stored absence is read only once. Setters
 * update the field and the store together. readString, readInt, readBoolean and readJson turn
 * stored values back into types, and all of them answer null for missing or unreadable data. Plain
 * configuration fields are volatile and unlocked, lazily loaded values are guarded by the instance
 * lock, and the two notification collections are guarded by their own monitors.
 */
package com.obsalio.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsalio.BaseWebViewActivity;
import com.obsalio.InternalAppConfig;
import com.obsalio.NMMainModule;
import com.obsalio.ObsalioPushObject;
import com.obsalio.Platform;
import com.obsalio.analytics.AppTracked;
import com.obsalio.callbacks.NMInternalAppConfigListener;
import com.obsalio.core.serialization.GsonUtil;
import com.obsalio.core.storage.Storage;
import com.obsalio.core.util.ObsalioUtils;
import com.obsalio.inapp.models.InAppMessage;
import com.obsalio.inapp.models.ObsalioAnimationStyle;
import com.obsalio.inapp.models.Popup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The SDK's runtime state. Written in Java so that Kotlin callers can use both the getter form
 * (isAppActive(), getPopup()) and the property form (isAppActive, popup).
 * <p>
 * Values written through SharedPreferencesStorage are kept in memory as well, because its writes
 * run later on a background thread. The waiting push keys "wpo", "wcoi" and "wiai" are also
 * written by ObsalioActivityPush, so they are always read back from storage.
 */
public class StateManager {

    /**
     * Storage keys; every persisted value lives under one of these, and notification states append
     * the source number to KEY_NOTIFICATION_STATE_PREFIX.
     */
    private static final String KEY_WAITING_PUSH_OBJECT = "wpo";
    private static final String KEY_WAITING_CAROUSEL_OBJECT_INDEX = "wcoi";
    private static final String KEY_WAITING_INTERACTIVE_ACTION_INDEX = "wiai";
    private static final String KEY_NOTIFICATION_STATE_PREFIX = "nst";
    private static final String KEY_NOTIFICATION_PERMISSION_REQUEST_COUNT = "nprc";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_PUSH_TOKEN = "ptkn";
    private static final String KEY_POPUP = "pop";
    private static final String KEY_IN_APP_MESSAGE = "iam";
    private static final String KEY_LOCATION_PERMISSION = "lcp";
    private static final String KEY_GEOFENCE_INSIDE_IDS = "gfi";
    private static final String KEY_REFERRER_URL = "rfu";
    private static final String KEY_REFERRER_CLICK_TIME = "rfct";

    /**
     * Android shows the system prompt at most twice; after two denials only the settings screen
     * can grant it.
     */
    private static final int DEFAULT_NOTIFICATION_PERMISSION_REQUEST_COUNT = 2;
    /**
     * Delay used by the three clear...DelayedOneSec methods before their removal runs.
     */
    private static final long CLEAR_DELAY_MS = 1000L;

    /**
     * Bound to the main looper, so delayed clears and persist callbacks run on the main thread
     * whichever thread scheduled them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Configuration
    private volatile String apiKey;
    private volatile String baseUrl;
    private volatile List<String> sslPinKeys;
    private volatile boolean usePushInstanceId;
    private volatile Platform platform;
    /**
     * Starts as UNINITIALIZED; only setSdkState changes it.
     */
    private volatile SDKState sdkState = SDKState.UNINITIALIZED;
    private volatile boolean dataTransferStopped;
    /**
     * Starts as an empty AppConfig, so getAppConfig and the flow checks never see null, and
     * setAppConfig ignores a null config.
     */
    private volatile AppConfig appConfig = new AppConfig();
    /**
     * Zero until setAppConfig accepts a config.
     */
    private volatile int appConfigVersion;
    private volatile NMInternalAppConfigListener appConfigListener;
    private volatile ObsalioAnimationStyle popupAnimationStyle = ObsalioAnimationStyle.DEFAULT;
    private volatile ObsalioAnimationStyle bannerAnimationStyle = ObsalioAnimationStyle.DEFAULT;

    // Identifiers; the user id is loaded from storage on first use
    private final Identifiers identifiers = new Identifiers();
    /**
     * Guarded by the instance lock; every caller of ensureIdentifiersLoaded is synchronized.
     */
    private boolean identifiersLoaded;

    // Screen and app state
    private volatile boolean appActive;
    /**
     * Replaced whole rather than changed, so the volatile write publishes the new reference; it
     * starts empty, so getCurrentActivity answers null before any activity is set.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile String currentPageName;
    private volatile List<String> currentFragments;
    /**
     * True until setAllowUIPresentation turns it off.
     */
    private volatile boolean allowUIPresentation = true;
    /**
     * A plain ArrayList handed out by its getter; StateManager itself never locks or copies it.
     */
    private final Collection<BaseWebViewActivity> obsalioBaseWebViewActivities = new ArrayList<>();

    // Push
    private volatile String pushSenderId;
    private volatile String pushToken;
    private volatile String lastShownPushId;
    /**
     * Guarded by its own monitor rather than the instance lock, so notification checks do not wait
     * on the storage reads done by synchronized methods.
     */
    private final Set<Integer> activeNotifications = new HashSet<>();
    /**
     * Cache of per-source states, guarded by its own monitor; a source is filled from storage on
     * its first read.
     */
    private final Map<Integer, Boolean> notificationStates = new HashMap<>();
    /**
     * Null means not read yet; guarded by the instance lock.
     */
    private Integer notificationPermissionRequestCount;

    // Popups and in-app messages
    private Popup popup;
    /**
     * Set once the popup has been read from storage or written, so a stored absence is not read
     * again.
     */
    private boolean popupLoaded;
    private InAppMessage inAppMessage;
    /**
     * Same role as popupLoaded, for the in-app message.
     */
    private boolean inAppMessageLoaded;
    private volatile boolean forcePopupActive;

    // Location, referrer, tracked apps
    private Integer locationPermission;
    private volatile String lastGeoLocation;
    /**
     * Null until first use; geofenceInsideIds() then fills it from storage.
     */
    private Set<String> geofenceInsideIds;
    private String referrerUrl;
    /**
     * The referrer url and click time each carry a loaded flag, because null is a valid remembered
     * value for both.
     */
    private boolean referrerUrlLoaded;
    private String referrerClickTime;
    private boolean referrerClickTimeLoaded;
    private volatile List<AppTracked> appTrackedList;

    /**
     * Fetched from NMSDKModule on each call rather than kept, so every read and write goes to
     * whatever store that returns at the time.
     */
    private static Storage storage() {
        return NMSDKModule.getStorage();
    }

    private static Gson gson() {
        return GsonUtil.gson();
    }

    /**
     * SharedPreferencesStorage hands back every value as the String it wrote, and a stored null as
     * the text "null"; both come back here as null.
     */
    private static String readString(String key) {
        // Any stored type is read through toString, so an Integer written by a setter comes back
        // as its digits, e.g. 3 as "3".
        Object value = storage().get(key);
        if (value == null) {
            return null;
        }
        String text = value.toString();
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        return text;
    }

    private static Integer readInt(String key) {
        // Trims before parsing and turns a parse failure into null, so " 2" gives 2 while "two" or
        // "2.5" gives null, the same as a missing key.
        String text = readString(key);
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean readBoolean(String key) {
        String text = readString(key);
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // text reads as false; only a missing key reads as null.
        return text == null ? null : Boolean.parseBoolean(text.trim());
    }

    /**
     * Parse errors are logged and answered with null, so a damaged entry behaves like an empty
     * one; the stored text itself stays in place.
     */
    private static <T> T readJson(String key, java.lang.reflect.Type type) {
        String json = readString(key);
        if (json == null) {
            return null;
        }
        try {
            return gson().fromJson(json, type);
        } catch (Exception e) {
            NMSDKModule.getLogger().e(e, "Stored value of " + key + " could not be read.");
            return null;
        }
    }

    /**
     * A null value removes the key instead of being written, so a later read finds nothing.
     */
    private static void putOrRemove(String key, Object value) {
        if (value == null) {
            storage().remove(key);
        } else {
            storage().put(key, value);
        }
    }

    // region Configuration

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public List<String> getSslPinKeys() {
        return sslPinKeys;
    }

    public void setSslPinKeys(List<String> sslPinKeys) {
        this.sslPinKeys = sslPinKeys;
    }

    /**
     * Extra request headers. This SDK version configures none, so the map is always empty.
     */
    public Map<String, String> getHeadersMap() {
        // A new map on every call, so a caller may add to it without changing later results.
        return new HashMap<>();
    }

    public boolean getUsePushInstanceId() {
        return usePushInstanceId;
    }

    public void setUsePushInstanceId(boolean usePushInstanceId) {
        this.usePushInstanceId = usePushInstanceId;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public SDKState getSdkState() {
        return sdkState;
    }

    public void setSdkState(SDKState sdkState) {
        this.sdkState = sdkState;
    }

    public boolean isDataTransferStopped() {
        return dataTransferStopped;
    }

    public void setDataTransferStopped(boolean dataTransferStopped) {
        this.dataTransferStopped = dataTransferStopped;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public int getAppConfigVersion() {
        return appConfigVersion;
    }

    /**
     * Takes the version from the config's own "cfgV".
     */
    public void setAppConfig(AppConfig appConfig) {
        // For a null config the current version is passed through, but the two-argument form
        // returns before using it, so nothing changes.
        setAppConfig(appConfig, appConfig == null ? appConfigVersion : appConfig.getVersion());
    }

    /**
     * Keeps a newly received config and its version, then tells the listener. A null config (a
     * response without "cfg") keeps the current one.
     */
    public void setAppConfig(AppConfig appConfig, int version) {
        if (appConfig == null) {
            return;
        }
        this.appConfig = appConfig;
        this.appConfigVersion = version;
        // Read into a local so that a listener cleared on another thread between the check and the
        // call cannot cause a null dereference.
        NMInternalAppConfigListener listener = appConfigListener;
        if (listener != null) {
            // The listener gets only the screen flow, input flow and collect-values flags, not the
            // whole config or its version.
            listener.onAppConfigChanged(new InternalAppConfig(
                    appConfig.isScreenFlowEnabled(),
                    appConfig.isInputFlowEnabled(),
                    appConfig.getShouldCollectValues()));
        }
    }

    public void setAppConfigListener(NMInternalAppConfigListener listener) {
        this.appConfigListener = listener;
    }

    /**
     * Wrapper platforms that disable native tracking (React Native, Flutter) track screens
     * themselves, so the native screen flow stays off for them.
     */
    public boolean isScreenFlowEnabled() {
        // Platform is read once into a local for a stable check. A null platform counts as native:
        // with the config flag on and no platform set, the result is true; with a platform whose
        // native tracking is disabled, it is false whatever the config says.
        Platform current = platform;
        return appConfig.isScreenFlowEnabled() && (current == null || !current.isNativeTrackingDisabled());
    }

    public boolean isInputActionEnabled() {
        Platform current = platform;
        // Same rule as isScreenFlowEnabled, applied to the config's input flow flag.
        return appConfig.isInputFlowEnabled() && (current == null || !current.isNativeTrackingDisabled());
    }

    public ObsalioAnimationStyle getPopupAnimationStyle() {
        return popupAnimationStyle;
    }

    public void setPopupAnimationStyle(ObsalioAnimationStyle popupAnimationStyle) {
        this.popupAnimationStyle = popupAnimationStyle;
    }

    public ObsalioAnimationStyle getBannerAnimationStyle() {
        return bannerAnimationStyle;
    }

    public void setBannerAnimationStyle(ObsalioAnimationStyle bannerAnimationStyle) {
        this.bannerAnimationStyle = bannerAnimationStyle;
    }

    // endregion

    // region Identifiers

    private void ensureIdentifiersLoaded() {
        // Callers hold the instance lock, so the flag and the load cannot race. Only the user id
        // is read back; session, push and flow ids are set only by the methods below and are never
        // stored.
        if (!identifiersLoaded) {
            identifiers.setUserId(readString(KEY_USER_ID));
            identifiersLoaded = true;
        }
    }

    /**
     * Each call returns a new copy, so a request keeps the values of the moment it was queued.
     */
    public synchronized Identifiers getIdentifiers() {
        ensureIdentifiersLoaded();
        return identifiers.copy();
    }

    public synchronized void setSessionId(String sessionId) {
        ensureIdentifiersLoaded();
        identifiers.setSessionId(sessionId);
    }

    /**
     * The user id is kept across starts.
     */
    public synchronized void setUserId(String userId) {
        ensureIdentifiersLoaded();
        identifiers.setUserId(userId);
        // The field is updated before storage, so the next getIdentifiers sees the new id right
        // away; a null id deletes the stored one.
        putOrRemove(KEY_USER_ID, userId);
    }

    public synchronized void updatePushIdAndPushInstanceId(String pushId, String pushInstanceId) {
        ensureIdentifiersLoaded();
        // Both ids are set together and kept only in memory.
        identifiers.setPushId(pushId);
        identifiers.setPushInstanceId(pushInstanceId);
    }

    /**
     * A campaign link's id takes the place of the push id; it has no instance id.
     */
    public synchronized void updatePushIdFromCampaignDeepLink(String campaignId) {
        ensureIdentifiersLoaded();
        identifiers.setPushId(campaignId);
        // Clearing the instance id means an earlier push's instance id no longer goes out
        // alongside the new push id.
        identifiers.setPushInstanceId(null);
    }

    public synchronized void updateFlowId(String flowId) {
        ensureIdentifiersLoaded();
        identifiers.setFlowId(flowId);
    }

    public synchronized String getPushInstanceId() {
        // Reads the in-memory value without loading the user id, which this getter does not need.
        return identifiers.getPushInstanceId();
    }

    // endregion

    // region Screen and app state

    public boolean isAppActive() {
        return appActive;
    }

    public void setAppActive(boolean appActive) {
        this.appActive = appActive;
    }

    public Activity getCurrentActivity() {
        // Null before any activity is set and after the referenced activity has been collected.
        return currentActivity.get();
    }

    /**
     * Held weakly, so a finished activity is not kept alive.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    public void setCurrentPageName(String currentPageName) {
        this.currentPageName = currentPageName;
    }

    public List<String> getCurrentFragments() {
        return currentFragments;
    }

    public void setCurrentFragments(List<String> currentFragments) {
        this.currentFragments = currentFragments;
    }

    public boolean getAllowUIPresentation() {
        return allowUIPresentation;
    }

    public void setAllowUIPresentation(boolean allowUIPresentation) {
        this.allowUIPresentation = allowUIPresentation;
    }

    /**
     * The web view activities now open; they add and remove themselves.
     */
    public Collection<BaseWebViewActivity> getObsalioBaseWebViewActivities() {
        // Returns the list itself, so additions and removals through it change this state
        // directly.
        return obsalioBaseWebViewActivities;
    }

    // endregion

    // region Push

    public String getPushSenderId() {
        return pushSenderId;
    }

    public void setPushSenderId(String pushSenderId) {
        this.pushSenderId = pushSenderId;
    }

    /**
     * Kept in storage, so a start compares a new token with the one registered before.
     */
    public String getPushToken() {
        // Null doubles as not loaded, so while nothing is stored every call reads storage again;
        // once a token is set or found, it is served from the field.
        if (pushToken == null) {
            pushToken = readString(KEY_PUSH_TOKEN);
        }
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        // Field first, then storage, so a read right after this call sees the new token; null
        // removes the stored one.
        this.pushToken = pushToken;
        putOrRemove(KEY_PUSH_TOKEN, pushToken);
    }

    public String getLastShownPushId() {
        return lastShownPushId;
    }

    public void setLastShownPushId(String lastShownPushId) {
        this.lastShownPushId = lastShownPushId;
    }

    /**
     * The push opened before the SDK could act on it, stored as Gson JSON under "wpo".
     */
    public ObsalioPushObject getWaitingPushObject() {
        // A missing entry, or JSON that Gson cannot map to the class, gives null.
        return readJson(KEY_WAITING_PUSH_OBJECT, ObsalioPushObject.class);
    }

    public void setWaitingPushObject(ObsalioPushObject waitingPushObject) {
        // Serialized here with Gson so getWaitingPushObject can parse it back; null removes the
        // key.
        putOrRemove(KEY_WAITING_PUSH_OBJECT, waitingPushObject == null ? null : gson().toJson(waitingPushObject));
    }

    public Integer getWaitingCarouselObjectIndex() {
        // Null when the key is absent or its text is not an integer.
        return readInt(KEY_WAITING_CAROUSEL_OBJECT_INDEX);
    }

    public Integer getWaitingInteractiveActionIndex() {
        return readInt(KEY_WAITING_INTERACTIVE_ACTION_INDEX);
    }

    public void clearWaitingPushObjectDelayedOneSec() {
        // Runs after CLEAR_DELAY_MS on the main looper, so reads within that second still see the
        // object; the removal goes through setWaitingPushObject(null), which deletes the key.
        mainHandler.postDelayed(() -> setWaitingPushObject(null), CLEAR_DELAY_MS);
    }

    public void clearWaitingCarouselObjectIndexDelayedOneSec() {
        // Removes the key directly after the delay; each call schedules its own removal, and
        // nothing cancels one already posted.
        mainHandler.postDelayed(() -> storage().remove(KEY_WAITING_CAROUSEL_OBJECT_INDEX), CLEAR_DELAY_MS);
    }

    public void clearWaitingInteractiveActionIndexDelayedOneSec() {
        mainHandler.postDelayed(() -> storage().remove(KEY_WAITING_INTERACTIVE_ACTION_INDEX), CLEAR_DELAY_MS);
    }

    public void putActiveNotification(int notificationId) {
        synchronized (activeNotifications) {
            activeNotifications.add(notificationId);
        }
    }

    public void removeActiveNotification(int notificationId) {
        synchronized (activeNotifications) {
            activeNotifications.remove(notificationId);
        }
    }

    public boolean isNotificationActive(int notificationId) {
        synchronized (activeNotifications) {
            return activeNotifications.contains(notificationId);
        }
    }

    /**
     * Whether push is enabled according to one source: 0 the system permission, 1 the app.
     * Enabled until a source says otherwise; kept across starts.
     */
    public boolean getNotificationState(int source) {
        // The first read of a source fills the cache from storage, or with true when nothing is
        // stored. That default is cached but not written, so storage stays empty until
        // putNotificationState. Example: with nothing stored, getNotificationState(1) returns
        // true.
        synchronized (notificationStates) {
            Boolean state = notificationStates.get(source);
            if (state == null) {
                // The key is the prefix plus the source number, so source 0 reads "nst0".
                state = readBoolean(KEY_NOTIFICATION_STATE_PREFIX + source);
                if (state == null) {
                    state = true;
                }
                notificationStates.put(source, state);
            }
            return state;
        }
    }

    public void putNotificationState(int source, boolean enabled) {
        synchronized (notificationStates) {
            notificationStates.put(source, enabled);
            // Cache and store change inside one monitor block; the Boolean is stored as is, and on
            // a later start readBoolean parses its text back.
            storage().put(KEY_NOTIFICATION_STATE_PREFIX + source, enabled);
        }
    }

    /**
     * How many more times the system prompt may be shown; kept across starts.
     */
    public synchronized int getNotificationPermissionRequestCount() {
        // A stored count wins even if it is zero or negative; the default of two applies only when
        // the key is missing or unparsable.
        if (notificationPermissionRequestCount == null) {
            Integer stored = readInt(KEY_NOTIFICATION_PERMISSION_REQUEST_COUNT);
            notificationPermissionRequestCount = stored != null ? stored : DEFAULT_NOTIFICATION_PERMISSION_REQUEST_COUNT;
        }
        return notificationPermissionRequestCount;
    }

    public synchronized void setNotificationPermissionRequestCount(int count) {
        notificationPermissionRequestCount = count;
        // Cache and storage change under the same lock, so concurrent set and decrease calls apply
        // one after another.
        storage().put(KEY_NOTIFICATION_PERMISSION_REQUEST_COUNT, count);
    }

    public synchronized void decreasePermissionRequestCount() {
        // Loads the current count first, so with nothing stored the first call saves 1 and the
        // second saves 0.
        setNotificationPermissionRequestCount(getNotificationPermissionRequestCount() - 1);
    }

    // endregion

    // region Popups and in-app messages

    private static boolean isExpired(Long expirationTime) {
        // Only a positive time in the past counts: null, 0 or a negative value never expires, and
        // a time equal to now has not expired yet.
        return expirationTime != null && expirationTime > 0 && expirationTime < System.currentTimeMillis();
    }

    /**
     * The callback gets the storage result on the main thread.
     */
    private void persist(String key, Object model, Function1<Boolean, Unit> callback) {
        // Gson writes a null model as the text "null", which readString later answers as null, so
        // putting null still reads back as nothing.
        String json = gson().toJson(model);
        if (callback == null) {
            storage().put(key, json);
        } else {
            // Storage reports on its own thread; the result is posted again through mainHandler,
            // so the callback runs on the main looper.
            storage().put(key, json, isSuccessful -> mainHandler.post(() -> callback.invoke(isSuccessful)));
        }
    }

    /**
     * Keeps one popup for later presentation, also across starts; a new one replaces it.
     */
    public void putPopup(Popup popup) {
        putPopup(popup, null);
    }

    public synchronized void putPopup(Popup popup, Function1<Boolean, Unit> callback) {
        // Field and loaded flag are set before the write, so getPopup serves the new popup at once
        // and never reads an older stored copy over it.
        this.popup = popup;
        popupLoaded = true;
        persist(KEY_POPUP, popup, callback);
    }

    /**
     * Null when none is stored or the stored one has expired ("ets", epoch milliseconds).
     */
    public synchronized Popup getPopup() {
        // The first call reads the stored JSON; later calls use the field, even when it is null.
        if (!popupLoaded) {
            popup = readJson(KEY_POPUP, Popup.class);
            popupLoaded = true;
        }
        // Expiry is checked on every read, so a popup that expires while cached is dropped and
        // deleted on the next call. Example: with an "ets" of 1000 and the clock well past it,
        // getPopup returns null and removes the key.
        if (popup != null && isExpired(popup.getExpirationTime())) {
            removePopup();
        }
        return popup;
    }

    public synchronized void removePopup() {
        popup = null;
        // Marking it loaded keeps a later getPopup from reading storage again before the removal
        // has been written.
        popupLoaded = true;
        storage().remove(KEY_POPUP);
    }

    /**
     * Instant popups are meant for the moment they arrive only.
     */
    public synchronized void removeInstantPopup() {
        // Goes through getPopup, so the popup is loaded and an expired one is already gone; a
        // popup that is not instant stays.
        Popup current = getPopup();
        if (current != null && current.isInstantShow()) {
            removePopup();
        }
    }

    public boolean isForcePopupActive() {
        return forcePopupActive;
    }

    public void setForcePopupActive(boolean forcePopupActive) {
        this.forcePopupActive = forcePopupActive;
    }

    /**
     * Keeps one in-app message for later presentation, also across starts.
     */
    public synchronized void putInAppMessage(InAppMessage inAppMessage, Function1<Boolean, Unit> callback) {
        // Same order as putPopup: memory first, then a Gson write that reports through persist. A
        // null callback is accepted and skips the report.
        this.inAppMessage = inAppMessage;
        inAppMessageLoaded = true;
        persist(KEY_IN_APP_MESSAGE, inAppMessage, callback);
    }

    public synchronized InAppMessage getInAppMessage() {
        // Loads once, then checks expiry on every read, like getPopup.
        if (!inAppMessageLoaded) {
            inAppMessage = readJson(KEY_IN_APP_MESSAGE, InAppMessage.class);
            inAppMessageLoaded = true;
        }
        if (inAppMessage != null && isExpired(inAppMessage.getExpirationTime())) {
            removeInAppMessage();
        }
        return inAppMessage;
    }

    public synchronized void removeInAppMessage() {
        inAppMessage = null;
        // Marked loaded for the same reason as in removePopup.
        inAppMessageLoaded = true;
        storage().remove(KEY_IN_APP_MESSAGE);
    }

    // endregion

    // region Location and referrer

    /**
     * 0 until reported, then 2 denied, 3 always, 4 while in use; kept across starts.
     */
    public synchronized int getLocationPermission() {
        if (locationPermission == null) {
            Integer stored = readInt(KEY_LOCATION_PERMISSION);
            // Missing or unparsable storage gives 0; otherwise the stored number is used as is,
            // even outside the listed values.
            locationPermission = stored != null ? stored : 0;
        }
        return locationPermission;
    }

    public synchronized void setLocationPermission(int locationPermission) {
        this.locationPermission = locationPermission;
        // Saved as an Integer; readInt later parses its text.
        storage().put(KEY_LOCATION_PERMISSION, locationPermission);
    }

    /**
     * "latitude,longitude".
     */
    public String getLastGeoLocation() {
        return lastGeoLocation;
    }

    public void setLastGeoLocation(String lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    /**
     * Callers hold the instance lock. The set is stored as a JSON array and rebuilt into a
     * HashSet, so duplicates collapse; with no stored value it starts empty.
     */
    private Set<String> geofenceInsideIds() {
        if (geofenceInsideIds == null) {
            List<String> stored = readJson(KEY_GEOFENCE_INSIDE_IDS, new TypeToken<List<String>>() {}.getType());
            geofenceInsideIds = stored != null ? new HashSet<>(stored) : new HashSet<>();
        }
        return geofenceInsideIds;
    }

    public synchronized boolean isGeofenceInside(String geofenceId) {
        return geofenceInsideIds().contains(geofenceId);
    }

    /**
     * The ids of the geofences the device is inside, kept across starts.
     */
    public synchronized void addGeofenceInsideId(String geofenceId) {
        // HashSet.add reports whether the id was new, so adding a known id writes nothing;
        // otherwise the whole set is written again.
        if (geofenceInsideIds().add(geofenceId)) {
            storage().put(KEY_GEOFENCE_INSIDE_IDS, gson().toJson(geofenceInsideIds));
        }
    }

    public synchronized void removeGeofenceInsideId(String geofenceId) {
        // Removing an id that is not in the set likewise skips the write.
        if (geofenceInsideIds().remove(geofenceId)) {
            storage().put(KEY_GEOFENCE_INSIDE_IDS, gson().toJson(geofenceInsideIds));
        }
    }

    /**
     * The install referrer link last reported, kept across starts.
     */
    public synchronized String getReferrerUrl() {
        // The loaded flag lets a stored absence be remembered: once read, a null url is served
        // from the field without asking storage again.
        if (!referrerUrlLoaded) {
            referrerUrl = readString(KEY_REFERRER_URL);
            referrerUrlLoaded = true;
        }
        return referrerUrl;
    }

    public synchronized void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
        referrerUrlLoaded = true;
        // Null removes the stored url while the loaded flag stays set, so getReferrerUrl then
        // returns null without reading storage.
        putOrRemove(KEY_REFERRER_URL, referrerUrl);
    }

    public synchronized String getReferrerClickTime() {
        // Same loading rule as getReferrerUrl.
        if (!referrerClickTimeLoaded) {
            referrerClickTime = readString(KEY_REFERRER_CLICK_TIME);
            referrerClickTimeLoaded = true;
        }
        return referrerClickTime;
    }

    public synchronized void setReferrerClickTime(String referrerClickTime) {
        this.referrerClickTime = referrerClickTime;
        referrerClickTimeLoaded = true;
        putOrRemove(KEY_REFERRER_CLICK_TIME, referrerClickTime);
    }

    // endregion

    // region Tracked apps

    public List<AppTracked> getAppTrackedList() {
        // Kept in memory only; nothing here persists the list.
        return appTrackedList;
    }

    public void putAppTrackedList(List<AppTracked> appTrackedList) {
        this.appTrackedList = appTrackedList;
    }

    /**
     * Checks whether each app (package name in "v") is installed, records the result on the entry
     * and returns the entries whose installed state changed. Entries without a package name are
     * skipped.
     */
    public List<AppTracked> getUpdatedTrackedAppList(List<AppTracked> appTrackedList) {
        // A null or empty list returns an immutable empty list, and the context is never fetched.
        if (appTrackedList == null || appTrackedList.isEmpty()) {
            return Collections.emptyList();
        }
        Context context = NMMainModule.getContext();
        List<AppTracked> updated = new ArrayList<>();
        for (AppTracked appTracked : appTrackedList) {
            // TextUtils.isEmpty treats null and "" alike, so both skip the entry without changing
            // it.
            if (TextUtils.isEmpty(appTracked.getValue())) {
                continue;
            }
            boolean installed = ObsalioUtils.isApplicationInstalled(context, appTracked.getValue());
            // An unknown state (null) always counts as a change. Example: an entry marked not
            // installed whose package is now present becomes installed and is returned; one marked
            // installed that still is gets left out.
            if (appTracked.isInstalled() == null || appTracked.isInstalled() != installed) {
                // The entry is changed in place, so the caller's list also holds the new state;
                // the appTrackedList field is not touched.
                appTracked.setInstalled(installed);
                updated.add(appTracked);
            }
        }
        return updated;
    }

    // endregion
}
