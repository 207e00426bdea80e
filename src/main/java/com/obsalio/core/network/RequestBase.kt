/*
 * Base model for SDK network requests: each subclass supplies path(), which selects the request
 * type from a fixed table and is joined to a base URL after the API version segment. Priority and
 * timestamp order requests through compareTo. Fields marked transient are skipped by Gson by
 * default, so among the fields here only identifiers is serialized, under "ids".
 */
package com.obsalio.core.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import com.obsalio.ObsalioNetworkRequestType
import com.obsalio.core.Identifiers
import com.obsalio.core.storage.StorageObject

abstract class RequestBase(
    priority: Int = PRIORITY_NORMAL,
    isStorable: Boolean = false
) : BaseModel(), StorageObject, Comparable<RequestBase> {

    /**
     * Kept only in source, so it has no effect at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Priority

    /**
     * These values are used to sort the requests in the request queue.
     */
    @Transient
    var priority: Int = priority

    /**
     * This flag determines if the request should be also stored in the storage.
     */
    @Transient
    var isStorable: Boolean = isStorable

    @Transient
    override var storageId: Long = StorageObject.INVALID_ID

    /**
     * Set when the request is built and used as the tie-breaker in compareTo.
     */
    @Transient
    var ts: Long = System.currentTimeMillis()

    @SerializedName("ids")
    @Expose
    var identifiers: Identifiers? = null

    @Transient
    var requeueOnFailure: Boolean = false

    /**
     * Reads and writes ts, so a timestamp restored through StorageObject keeps the request's
     * original queue order.
     */
    override var timestamp: Long
        get() = ts
        set(value) {
            ts = value
        }

    abstract fun path(): String

    /**
     * Returns null for any path not in NETWORK_REQUEST_TYPES.
     */
    fun networkRequestType(): ObsalioNetworkRequestType? = NETWORK_REQUEST_TYPES[path()]

    fun apiVersionPathForBaseUrl(baseUrl: String): String {
        return if (baseUrl.endsWith('/')) {
            API_VERSION_SEGMENT
        } else {
            "/$API_VERSION_SEGMENT"
        }
    }

    /**
     * Defaults to POST; subclasses may override it to return METHOD_GET.
     */
    protected open fun getHttpMethod(): Int = METHOD_POST

    open fun getResponseClass(): Class<out ResponseBase>? = ResponseBase::class.java

    /**
     * Higher priority sorts first (priority 10 before 0); at equal priority the older timestamp
     * wins, so ts 100 comes before ts 200.
     */
    override fun compareTo(other: RequestBase): Int {
        return other.priority.compareTo(this.priority).takeIf { it != 0 }
            ?: this.timestamp.compareTo(other.timestamp)
    }

    companion object {
        const val PRIORITY_NORMAL = 0
        const val PRIORITY_HIGH = 10
        const val PRIORITY_BLOCK_ALL = 999

        const val METHOD_GET = 0
        const val METHOD_POST = 1

        private const val API_VERSION_SEGMENT = "sdk/3.0"

        private val NETWORK_REQUEST_TYPES = mapOf(
            "/session/init" to ObsalioNetworkRequestType.INIT_SESSION,
            "/event/fire" to ObsalioNetworkRequestType.EVENT,
            "/push/enable" to ObsalioNetworkRequestType.ENABLE_PUSH,
            "/push/disable" to ObsalioNetworkRequestType.DISABLE_PUSH,
            "/user/update-identify" to ObsalioNetworkRequestType.IDENTIFY_USER,
            "/user/update-user-profile" to ObsalioNetworkRequestType.UPDATE_USER_PROFILE,
            "/user/setEmailPermission" to ObsalioNetworkRequestType.SET_EMAIL_PERMISSION,
            "/user/setSmsPermission" to ObsalioNetworkRequestType.SET_SMS_PERMISSION,
            "/user/setWhatsAppPermission" to ObsalioNetworkRequestType.SET_WHATSAPP_PERMISSION,
            "/device/update" to ObsalioNetworkRequestType.UPDATE_DEVICE
        )
    }
}
