/*
 * Describes the inbox status update request, sent to /inbox/set. Each secondary constructor picks
 * one target: listed push instance ids, listed categories, or every message when all is true; any
 * list it does not use stays null.
 */
package com.obsalio.inbox

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase

/**
 * The no-argument form leaves status 0, all false and both lists null.
 */
internal class RequestInboxSetStatus() : RequestBase() {

    @SerializedName("piids")
    @Expose
    private var pushInstanceIds: List<String>? = null
    @SerializedName("st")
    @Expose
    private var inboxStatus: Int = 0
    @SerializedName("cats")
    @Expose
    private var categories: List<String>? = null
    @SerializedName("all")
    @Expose
    private var all: Boolean = false

    constructor(pushInstanceIds: List<String>, inboxStatus: Int) : this() {
        this.pushInstanceIds = pushInstanceIds
        this.inboxStatus = inboxStatus
        this.all = false
    }

    constructor(inboxStatus: Int, categories: List<String>) : this() {
        this.inboxStatus = inboxStatus
        this.categories = categories
        this.all = false
    }

    /**
     * Neither list is set here, so the target is given only by the all flag.
     */
    constructor(inboxStatus: Int, all: Boolean) : this() {
        this.inboxStatus = inboxStatus
        this.all = all
    }

    override fun path() = "/inbox/set"
}
