/*
 * Describes the inbox count request, answered by ResponseInboxCount, which sends the expired flag
 * and category list exactly as given.
 */
package com.obsalio.inbox

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.core.network.RequestBase
import com.obsalio.core.network.ResponseBase
import com.obsalio.data.NMInboxStatus

internal class RequestInboxCountFetch(
    val inboxStatus: NMInboxStatus,
    @SerializedName("ie")
    @Expose
    val includeExpired: Boolean?,
    @SerializedName("cats")
    @Expose
    val categoryList: List<String>?
) : RequestBase() {

    /**
     * Taken once from inboxStatus at construction and sent under "st" as the numeric status code.
     */
    @SerializedName("st")
    @Expose
    private val inboxStatusCode = inboxStatus.code

    override fun path() = "/inbox/count"

    override fun getResponseClass(): Class<out ResponseBase> = ResponseInboxCount::class.java

}
