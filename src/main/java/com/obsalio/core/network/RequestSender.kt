/*
 * Turns each SDK operation into its request object and chooses how it leaves: enqueueRequest for
 * calls whose outcome the caller does not wait on, and sendRequest with a ResponseCallback for
 * calls that need the answer. Every method reaches NetworkManager through the networkManager
 * getter, which reads NMSDKModule at each call, so the module must be set up before anything is
 * sent. Only sendRequestUserIdentify picks between the two paths at run time, by whether a
 * callback was given; every other method always uses the same one.
 */
package com.obsalio.core.network

import com.obsalio.EventPushDismiss
import com.obsalio.NMUser
import com.obsalio.ObsalioEvent
import com.obsalio.ObsalioInboxFilter
import com.obsalio.ObsalioCategoryFilter
import com.obsalio.ObsalioLogEvent
import com.obsalio.ObsalioPushObject
import com.obsalio.RequestAppConfig
import com.obsalio.RequestEmailPermissionSet
import com.obsalio.RequestPushDisable
import com.obsalio.RequestPushEnable
import com.obsalio.RequestPushReceiveEvent
import com.obsalio.RequestPushRegister
import com.obsalio.RequestRemoteConfig
import com.obsalio.RequestSendAdId
import com.obsalio.RequestSmsPermissionSet
import com.obsalio.RequestTestDeviceAdd
import com.obsalio.RequestUpdateTrackInfo
import com.obsalio.RequestUserIdentify
import com.obsalio.RequestWhatsAppPermissionSet
import com.obsalio.analytics.AppTracked
import com.obsalio.core.NMSDKModule
import com.obsalio.core.session.AppDeviceInfo
import com.obsalio.core.session.RequestSessionInit
import com.obsalio.data.NMCategoryPreferenceFilter
import com.obsalio.data.NMCategoryPreferenceUpdate
import com.obsalio.data.NMInboxStatus
import com.obsalio.inbox.RequestCategoryFetch
import com.obsalio.inbox.RequestInboxCountFetch
import com.obsalio.inbox.RequestInboxFetch
import com.obsalio.inbox.RequestInboxSetStatus
import com.obsalio.location.RequestGeofenceEvent
import com.obsalio.push.RequestPushDismissEvent
import com.obsalio.push.analytics.EventPushReceive
import com.obsalio.location.EventGeofence
import com.obsalio.user.RequestUserProfileUpdate
import com.obsalio.user.coupon.RequestFetchCoupons
import com.obsalio.user.optin.RequestCategoryOptInGet
import com.obsalio.user.optin.RequestCategoryOptInSet
import com.obsalio.user.permission.RequestEmailPermissionGet
import com.obsalio.user.permission.RequestSmsPermissionGet
import com.obsalio.user.permission.RequestWhatsAppPermissionGet

/**
 * Builds each request of the SDK and hands it to NetworkManager: queued requests (results reach
 * ObsalioCallbacks) or, with a callback, sent at once (results reach the callback).
 */
class RequestSender {

    /**
     * A getter rather than a stored field: NMSDKModule is read on every send, so this class holds
     * no manager of its own and uses whatever one the module has at that moment.
     */
    private val networkManager: NetworkManager
        get() = NMSDKModule.networkManager

    // region Queued

    fun sendRequestEvent(event: ObsalioEvent) {
        // Every plain event, including the log events built below, goes out as this same queued
        // RequestEvent.
        networkManager.enqueueRequest(RequestEvent(event))
    }

    fun sendErrorEvent(tag: String, message: String) {
        // A log is just another event: tag and message are wrapped in ObsalioLogEvent and sent
        // through sendRequestEvent, so logs share the event queue.
        sendRequestEvent(ObsalioLogEvent(tag, message))
    }

    fun sendRequestPushReceiveEvent(event: EventPushReceive) {
        networkManager.enqueueRequest(RequestPushReceiveEvent(event))
    }

    internal fun sendRequestPushDismissEvent(event: EventPushDismiss) {
        networkManager.enqueueRequest(RequestPushDismissEvent(event))
    }

    fun sendRequestGeofenceEvent(event: EventGeofence) {
        networkManager.enqueueRequest(RequestGeofenceEvent(event))
    }

    fun sendRequestPushRegister(token: String) {
        networkManager.enqueueRequest(RequestPushRegister(token))
    }

    fun sendRequestPushEnable(source: Int) {
        networkManager.enqueueRequest(RequestPushEnable(source))
    }

    fun sendRequestPushDisable(source: Int) {
        networkManager.enqueueRequest(RequestPushDisable(source))
    }

    fun sendRequestAppConfig() {
        networkManager.enqueueRequest(RequestAppConfig())
    }

    fun sendUpdatedAppTrackedList(appTrackedList: List<AppTracked>) {
        networkManager.enqueueRequest(RequestUpdateTrackInfo(appTrackedList))
    }

    fun sendRequestSendAdId(adId: String?) {
        // The ad id may be null and is passed on unchanged.
        networkManager.enqueueRequest(RequestSendAdId(adId))
    }

    internal fun sendRequestEmailPermission(isAllowed: Boolean) {
        networkManager.enqueueRequest(RequestEmailPermissionSet(isAllowed))
    }

    internal fun sendRequestSmsPermission(isAllowed: Boolean) {
        networkManager.enqueueRequest(RequestSmsPermissionSet(isAllowed))
    }

    internal fun sendRequestWhatsAppPermission(isAllowed: Boolean) {
        networkManager.enqueueRequest(RequestWhatsAppPermissionSet(isAllowed))
    }

    // endregion

    // region Direct, with a callback

    internal fun sendRequestSessionInit(deviceInfo: AppDeviceInfo, callback: ResponseCallback?) {
        // Always sent directly and never queued, even when callback is null; the request itself
        // carries PRIORITY_BLOCK_ALL.
        networkManager.sendRequest(RequestSessionInit(deviceInfo), callback)
    }

    internal fun sendRequestUserIdentify(nmUser: NMUser, callback: ResponseCallback?) {
        // The only method that chooses its path: with no callback the identify request joins the
        // queue like the queued methods, so its result goes to ObsalioCallbacks; with one it is
        // sent at once and the callback gets the result.
        if (callback == null) networkManager.enqueueRequest(RequestUserIdentify(nmUser))
        else networkManager.sendRequest(RequestUserIdentify(nmUser), callback)
    }

    internal fun sendRequestUserProfileUpdate(profile: Any?, callback: ResponseCallback?) {
        // The profile is typed Any? and handed to the request as is; its shape is left to
        // RequestUserProfileUpdate.
        networkManager.sendRequest(RequestUserProfileUpdate(profile), callback)
    }

    internal fun sendRequestEmailPermissionGet(callback: ResponseCallback) {
        networkManager.sendRequest(RequestEmailPermissionGet(), callback)
    }

    internal fun sendRequestSmsPermissionGet(callback: ResponseCallback) {
        networkManager.sendRequest(RequestSmsPermissionGet(), callback)
    }

    internal fun sendRequestWhatsAppPermissionGet(callback: ResponseCallback) {
        networkManager.sendRequest(RequestWhatsAppPermissionGet(), callback)
    }

    internal fun sendRequestCategoryOptInGet(filter: NMCategoryPreferenceFilter, callback: ResponseCallback) {
        // The filter is unpacked into its category ids and channels; the request never sees the
        // filter object.
        networkManager.sendRequest(RequestCategoryOptInGet(filter.categoryIds, filter.channels), callback)
    }

    internal fun sendRequestCategoryOptInSet(update: NMCategoryPreferenceUpdate, callback: ResponseCallback?) {
        // Only the update's category id, enabled flag and channel are sent; callback may be null
        // here, unlike in the get above.
        networkManager.sendRequest(
            RequestCategoryOptInSet(update.categoryId, update.categoryEnabled, update.channel), callback)
    }

    internal fun sendRequestFetchCoupons(page: Int, max: Int, callback: ResponseCallback) {
        // page and max are passed on unchecked.
        networkManager.sendRequest(RequestFetchCoupons(page, max), callback)
    }

    internal fun sendRequestRemoteConfig(version: String, callback: ResponseCallback) {
        networkManager.sendRequest(RequestRemoteConfig(version), callback)
    }

    internal fun sendRequestTestDeviceAdd(params: String?, callback: ResponseCallback) {
        networkManager.sendRequest(RequestTestDeviceAdd(params), callback)
    }

    internal fun sendRequestInboxFetch(filter: ObsalioInboxFilter, callback: ResponseCallback) {
        networkManager.sendRequest(RequestInboxFetch(filter), callback)
    }

    internal fun sendRequestInboxSetStatus(pushObjects: List<ObsalioPushObject>, inboxStatus: Int,
                                           callback: ResponseCallback) {
        // Push objects without a pushInstanceId are dropped without notice: for three objects
        // where one has a null id, two ids are sent, and if none has one the request carries an
        // empty list. inboxStatus is a raw Int here, not an NMInboxStatus.
        networkManager.sendRequest(
            RequestInboxSetStatus(pushObjects.mapNotNull { it.pushInstanceId }, inboxStatus), callback)
    }

    internal fun sendRequestInboxCategoryCountFetch(filter: ObsalioCategoryFilter, callback: ResponseCallback) {
        // The category count comes from RequestCategoryFetch, built from the category filter as
        // is.
        networkManager.sendRequest(RequestCategoryFetch(filter), callback)
    }

    internal fun sendRequestInboxCountFetch(inboxStatus: NMInboxStatus, includeExpired: Boolean?,
                                            categories: List<String>?, callback: ResponseCallback) {
        // includeExpired and categories may be null and are passed on unchanged, while the status
        // goes as the enum.
        networkManager.sendRequest(RequestInboxCountFetch(inboxStatus, includeExpired, categories), callback)
    }

    // endregion
}
