/*
 * Fetches install-referrer parameters through the provider component, passing in the referrer URL
 * and click time already stored in the state manager, and receives the result through a callback.
 * A non-empty result map becomes an NMInstallReferrerEvent, which is sent through the request
 * sender. While reading the map, the click time, referrer link and flow id are written back into
 * the state manager for later calls. When a campaign id is present, referrer details are also
 * broadcast to this app's own package. An empty result only logs a non-empty error.
 */
package com.obsalio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64

import com.obsalio.analytics.event.NMInstallReferrerEvent
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender

import java.util.Date

class NMInstallReferrer {

    /**
     * Keys looked up in the map returned by the provider; each one is applied only when the map
     * contains it.
     */
    private val INSTALL_TIME: String = "installTime"
    private val INSTALL_VERSION: String = "installVersion"
    private val INSTANT_EXP_LAUNCHED: String = "instantExperienceLaunched"
    private val CLICK_TIME: String = "clickTime"
    private val REFERRER_LINK: String = "referrerLink"

    /**
     * Read when the object is constructed, so NMMainModule.initializeDI must have run first or the
     * lateinit access throws.
     */
    private val context: Context = NMMainModule.context

    // NMSDKModule dependencies
    private val stateManager: StateManager = NMSDKModule.stateManager
    private val requestSender: RequestSender = NMSDKModule.requestSender

    fun trackInstallReferrer() {
        Obsalio.nmProviderComponent?.trackInstallReferrer(context, stateManager.referrerUrl, stateManager.referrerClickTime, object : InstallReferrerResult {
            override fun onInstallReferrerReceived(nmRefParams: MutableMap<String?, String>?, error: String?) {
                if (nmRefParams != null && nmRefParams.isNotEmpty()) {
                    val installReferrerEvent = NMInstallReferrerEvent()
                    if (nmRefParams.containsKey(INSTALL_TIME)) {
                        // The text is taken as epoch milliseconds, so "1500" becomes Date(1500);
                        // toLong throws NumberFormatException on non-numeric text.
                        installReferrerEvent.installTime = nmRefParams[INSTALL_TIME]?.let { Date(it.toLong()) }
                    }
                    if (nmRefParams.containsKey(INSTALL_VERSION)) {
                        installReferrerEvent.installVersion = nmRefParams[INSTALL_VERSION]
                    }
                    if (nmRefParams.containsKey(INSTANT_EXP_LAUNCHED)) {

                        // toBoolean gives true only for "true" in any letter case; any other text
                        // gives false.
                        installReferrerEvent.instantExperienceLaunched = nmRefParams[INSTANT_EXP_LAUNCHED]?.toBoolean()
                    }
                    if (nmRefParams.containsKey(CLICK_TIME)) {
                        installReferrerEvent.clickTime = nmRefParams[CLICK_TIME]?.let { Date(it.toLong()) }
                        // The raw string is stored so that the next call passes it back as
                        // referrerClickTime.
                        stateManager.referrerClickTime = nmRefParams[CLICK_TIME]
                    }
                    if (nmRefParams.containsKey(REFERRER_LINK)) {
                        // The link is stored so that the next call passes it back as referrerUrl.
                        stateManager.referrerUrl = nmRefParams[REFERRER_LINK]
                        installReferrerEvent.referrerLink = nmRefParams[REFERRER_LINK]
                    }
                    if (nmRefParams.containsKey("nm_campid")) {
                        installReferrerEvent.campaignId = nmRefParams["nm_campid"]
                    }
                    if (nmRefParams.containsKey("nm_campname")) {
                        installReferrerEvent.campaignName = nmRefParams["nm_campname"]
                    }
                    if (nmRefParams.containsKey("nm_medium")) {
                        installReferrerEvent.medium = nmRefParams["nm_medium"]
                    }
                    if (nmRefParams.containsKey("nm_source")) {
                        installReferrerEvent.source = nmRefParams["nm_source"]
                    }
                    if (nmRefParams.containsKey("nm_fid")) {
                        stateManager.updateFlowId(nmRefParams["nm_fid"])
                    }
                    // The broadcast happens only when a campaign id was found, but the event below
                    // is sent either way.
                    if (!TextUtils.isEmpty(installReferrerEvent.campaignId)) {
                        val referrerDetails = ObsalioReferrerParams(installReferrerEvent.campaignId)
                        referrerDetails.setCampName(installReferrerEvent.campaignName)
                        // Milliseconds are converted to whole seconds by integer division, so 1999
                        // ms becomes 1.
                        installReferrerEvent.installTime?.let { referrerDetails.setInstallTime(it.time / 1000) }
                        installReferrerEvent.clickTime?.let { referrerDetails.setReferrrerClickTime(it.time / 1000) }
                        referrerDetails.setInstallVersion(installReferrerEvent.installVersion)
                        if (installReferrerEvent.instantExperienceLaunched != null) {
                            referrerDetails.setInstantExpreienceLaunched(installReferrerEvent.instantExperienceLaunched)
                        }
                        referrerDetails.setMedium(installReferrerEvent.medium)
                        referrerDetails.setSource(installReferrerEvent.source)
                        if (nmRefParams.containsKey("nm_deeplink")) {
                            // The value is read as Base64-encoded UTF-8 text; Base64.decode throws
                            // IllegalArgumentException on malformed input.
                            val decodedDeeplinkByte = Base64.decode(nmRefParams["nm_deeplink"], Base64.DEFAULT)
                            referrerDetails.setDeeplink_url(String(decodedDeeplinkByte, Charsets.UTF_8))
                        }
                        val referrerDetailsBundle = Bundle()
                        referrerDetailsBundle.putParcelable("referrer", referrerDetails)
                        val installReferrerIntent = Intent(ObsalioInstallReferrerReceiver.ACTION_INSTALL_REFERRER_ACTION)
                        installReferrerIntent.putExtras(referrerDetailsBundle)
                        // Restricting the package keeps delivery to receivers inside this app.
                        installReferrerIntent.setPackage(context.packageName)
                        installReferrerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.sendBroadcast(installReferrerIntent)
                    }
                    // Sent for any non-empty map, even when none of the known keys matched.
                    requestSender.sendRequestEvent(installReferrerEvent)
                } else if (error != null && !error.isEmpty()) {
                    // Logging only happens when the map is null or empty and an error message came
                    // back.
                    ObsalioLogger().e(error)
                }
            }
        })
    }

}
