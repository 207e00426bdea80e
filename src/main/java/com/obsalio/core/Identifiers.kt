/*
 * A mutable holder whose five ids are set one at a time as the SDK learns them. copy() snapshots
 * all five into a new instance, so later setter calls on the original never change a copy already
 * handed out. getBlockForWebWidget renders the same values as a query-style string.
 */
package com.obsalio.core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import java.net.URLEncoder

/**
 * The "ids" block of every request: "sid" session id, "uid" user id, "pid" push id (or campaign
 * id from a campaign link), "piid" push instance id, "fid" flow id. Null values are left out.
 * StateManager keeps one instance and hands each request its own copy.
 */
class Identifiers() : BaseModel() {

    @SerializedName("sid")
    @Expose
    private var sessionId: String? = null

    @SerializedName("uid")
    @Expose
    private var userId: String? = null

    @SerializedName("pid")
    @Expose
    private var pushId: String? = null

    @SerializedName("piid")
    @Expose
    private var pushInstanceId: String? = null

    @SerializedName("fid")
    @Expose
    private var flowId: String? = null

    fun getSessionId(): String? = sessionId

    fun setSessionId(sessionId: String?) {
        this.sessionId = sessionId
    }

    fun getUserId(): String? = userId

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    fun getPushId(): String? = pushId

    fun setPushId(pushId: String?) {
        this.pushId = pushId
    }

    fun getPushInstanceId(): String? = pushInstanceId

    fun setPushInstanceId(pushInstanceId: String?) {
        this.pushInstanceId = pushInstanceId
    }

    fun getFlowId(): String? = flowId

    fun setFlowId(flowId: String?) {
        this.flowId = flowId
    }

    /**
     * Copies field by field; the ids are immutable Strings, so this shallow copy shares no mutable
     * state with the original.
     */
    fun copy(): Identifiers {
        val copy = Identifiers()
        copy.sessionId = sessionId
        copy.userId = userId
        copy.pushId = pushId
        copy.pushInstanceId = pushInstanceId
        copy.flowId = flowId
        return copy
    }

    /**
     * The same keys as the JSON block, as URL-encoded "key=value" pairs joined by "&", e.g.
     * "sid=s1&uid=u1". Empty when no value is set. A web widget URL gets it after its "#" or "&".
     */
    fun getBlockForWebWidget(): String {
        // The order is fixed as sid, uid, pid, piid, fid, and values are form-encoded as UTF-8.
        // For example, a session id "a b" gives "sid=a+b" and "x&y" gives "sid=x%26y", so no value
        // can split the pairs.
        return listOf(
            "sid" to sessionId,
            "uid" to userId,
            "pid" to pushId,
            "piid" to pushInstanceId,
            "fid" to flowId
        ).filter { it.second != null }
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
    }
}
