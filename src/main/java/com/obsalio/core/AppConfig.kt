/*
 * Read-only: every field is a val, so a changed config arrives as a new instance from Gson, which
 * ObsalioCallbacks.onNetworkResponse hands to the state manager.
 */
package com.obsalio.core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioPrivateEvent
import com.obsalio.TrackedAction
import com.obsalio.TrackedView
import com.obsalio.analytics.AppTracked

/**
 * The app config read from "cfg" (session init and /config/get). Keys: "cfgV" version, "sfe"
 * screen flow, "ife" input flow, "scv" collect values, "td" test device, "sle" send log events,
 * "lhe" location history, "ak" app key, "ht" HTML templates by id, "pei" private event info,
 * "ppi" private profile info (serialized names), "tv" tracked views, "ta" tracked actions,
 * "gf" geofences, "atl" tracked apps. Only Gson fills the fields; a missing key keeps its default.
 */
class AppConfig : BaseModel() {

    @SerializedName("cfgV")
    @Expose
    val version: Int = 0

    /**
     * Flags default to false when their key is missing; only "sle" defaults to true.
     */
    @SerializedName("sfe")
    @Expose
    val isScreenFlowEnabled: Boolean = false

    @SerializedName("ife")
    @Expose
    val isInputFlowEnabled: Boolean = false

    @SerializedName("scv")
    @Expose
    val shouldCollectValues: Boolean = false

    @SerializedName("td")
    @Expose
    val isTestDevice: Boolean = false

    /**
     * The server's switch for internal log events; on until a config turns it off.
     */
    @SerializedName("sle")
    @Expose
    val shouldSendLogEvent: Boolean = true

    @SerializedName("lhe")
    @Expose
    val isLocationHistoryEnabled: Boolean = false

    @SerializedName("ak")
    @Expose
    val appKey: String? = null

    /**
     * Template bodies keyed by template id; null when the config has no "ht" key.
     */
    @SerializedName("ht")
    @Expose
    val htmlTemplates: Map<String, String>? = null

    /**
     * Each entry pairs an event code with an attribute key; ObsalioEvent removes that key from
     * events with that code before sending.
     */
    @SerializedName("pei")
    @Expose
    val privateEventInfoList: List<ObsalioPrivateEvent>? = null

    @SerializedName("ppi")
    @Expose
    val privateProfileInfoList: List<String>? = null

    @SerializedName("tv")
    @Expose
    internal val trackedViews: List<TrackedView>? = null

    @SerializedName("ta")
    @Expose
    internal val trackedActions: List<TrackedAction>? = null

    /**
     * The only list here that defaults to empty rather than null, so callers can iterate it
     * without a null check when the key is missing.
     */
    @SerializedName("gf")
    @Expose
    val geofences: List<ObsalioGeofence> = emptyList()

    @SerializedName("atl")
    @Expose
    val appTrackedList: List<AppTracked>? = null
}
