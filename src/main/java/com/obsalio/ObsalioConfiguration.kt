/*
 * Collects SDK settings in a mutable Builder and turns them into an ObsalioConfiguration when
 * build(context) is called. The private constructor's init block reads every value back through
 * the builder's getters, and it also derives logLevel there from the deprecated logging flag. The
 * builder must have a firebaseSenderId before build, because that property is lateinit and reading
 * it while unset throws; build supplies the context itself. Callbacks and the Huawei sender id
 * stay null unless set, and providers stays an empty list unless addProvider is called.
 */
package com.obsalio

import android.content.Context
import com.obsalio.callbacks.NMDeeplinkCallback
import com.obsalio.callbacks.NMInAppMessageActionCallbacks
import com.obsalio.callbacks.NMPushActionCallbacks
import com.obsalio.callbacks.NMPushPresentationCallbacks
import com.obsalio.callbacks.NMWebWidgetCallbacks

/**
 * Only Builder.build creates instances, since the constructor is private.
 */
class ObsalioConfiguration private constructor(builder: Builder) {

    val apiKey: String
    val baseUrl: String?
    val sslPinKeys: List<String>?
    val context: Context
    val disableSerializeRule: Boolean
    val firebaseSenderId: String
    val huaweiSenderId: String?
    @Deprecated(message = "Use logLevel instead.", replaceWith = ReplaceWith("logLevel"))
    val logging: Boolean
    val logLevel: ObsalioLogLevel
    val nmPushActionCallbacks: NMPushActionCallbacks?
    val nmInAppMessageActionCallbacks: NMInAppMessageActionCallbacks?
    val nmWebWidgetCallbacks: NMWebWidgetCallbacks?
    val nmPushPresentationCallbacks: NMPushPresentationCallbacks?
    val nmDeeplinkCallback: NMDeeplinkCallback?
    val usePushInstanceId: Boolean
    /**
     * Holds the same list object the builder filled, not a copy, so providers added to the builder
     * after build also appear here.
     */
    val providers: ArrayList<NMProvider>?

    class Builder {
        // Assigned only in build, so getContext throws UninitializedPropertyAccessException on a
        // builder that has not been built yet.
        private lateinit var context: Context

        // Has no default: if firebaseSenderId was never called, build throws when init reads this
        // property.
        private lateinit var firebaseSenderId: String
        // Starts as an empty list and only grows through addProvider; nothing in the builder
        // replaces it.
        private var providers: ArrayList<NMProvider>? = ArrayList()
        private var huaweiSenderId: String? = null
        private var apiKey: String = ""
        private var baseUrl: String? = null
        private var sslPinKeys: List<String>? = null
        // Kept nullable so init can tell an unset flag apart from an explicit false when it picks
        // logLevel.
        private var logging: Boolean? = null
        private var logLevel: ObsalioLogLevel? = null
        private var disableSerializeRule: Boolean = false
        private var nmPushActionCallbacks: NMPushActionCallbacks? = null
        private var nmInAppMessageActionCallbacks: NMInAppMessageActionCallbacks? = null
        private var nmWebWidgetCallbacks: NMWebWidgetCallbacks? = null
        private var nmPushPresentationCallbacks: NMPushPresentationCallbacks? = null
        private var nmDeeplinkCallback: NMDeeplinkCallback? = null
        private var usePushInstanceId = false

        // These getters let the init block read the private builder fields; each returns the
        // builder's current value.
        fun getContext(): Context {
            return context
        }

        fun getFirebaseSenderId(): String {
            return firebaseSenderId
        }

        fun getProviders(): ArrayList<NMProvider>? {
            return providers
        }

        fun getHuaweiSenderId(): String? {
            return huaweiSenderId
        }

        fun getApiKey(): String {
            return apiKey
        }

        fun getBaseUrl(): String? {
            return baseUrl
        }

        fun getSslPinKeys(): List<String>? {
            return sslPinKeys
        }

        @Deprecated(message = "Use logLevel instead.", replaceWith = ReplaceWith("logLevel"))
        fun getLogging(): Boolean? {
            return logging
        }

        fun getLogLevel(): ObsalioLogLevel? {
            return logLevel
        }

        fun getDisableSerializeRule(): Boolean {
            return disableSerializeRule
        }

        fun getNmPushActionCallbacks(): NMPushActionCallbacks? {
            return nmPushActionCallbacks
        }

        fun getNmInAppMessageActionCallbacks(): NMInAppMessageActionCallbacks? {
            return nmInAppMessageActionCallbacks
        }

        fun getNmWebWidgetCallbacks(): NMWebWidgetCallbacks? {
            return nmWebWidgetCallbacks
        }

        fun getNmPushPresentationCallbacks(): NMPushPresentationCallbacks? {
            return nmPushPresentationCallbacks
        }

        fun getNmDeeplinkCallback(): NMDeeplinkCallback? {
            return nmDeeplinkCallback
        }

        fun getUsePushInstanceId(): Boolean {
            return usePushInstanceId
        }

        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        fun baseUrl(baseUrl: String?): Builder {
            this.baseUrl = baseUrl
            return this
        }

        // Wraps the single key in a one-element list. Either overload replaces any keys set
        // earlier rather than adding to them.
        fun sslPinKeys(sslPinKey: String): Builder {
            this.sslPinKeys = listOf(sslPinKey)
            return this
        }

        fun sslPinKeys(sslPinKeys: List<String>): Builder {
            this.sslPinKeys = sslPinKeys
            return this
        }

        fun firebaseSenderId(firebaseSenderId: String): Builder {
            this.firebaseSenderId = firebaseSenderId
            return this
        }

        fun huaweiSenderId(huaweiSenderId: String?): Builder {
            this.huaweiSenderId = huaweiSenderId
            return this
        }

        @Deprecated(
            message = "Use logLevel(ObsalioLogLevel) instead.",
            replaceWith = ReplaceWith("logLevel(if (enabled) ObsalioLogLevel.DEBUG else ObsalioLogLevel.NONE)")
        )
        // Only feeds the logLevel fallback; an explicit logLevel call wins no matter which is
        // called first.
        fun logging(enabled: Boolean): Builder {
            logging = enabled
            return this
        }

        fun logLevel(level: ObsalioLogLevel): Builder {
            logLevel = level
            return this
        }

        fun disableSerializeRule(disable: Boolean): Builder {
            disableSerializeRule = disable
            return this
        }

        fun nmDeeplinkCallback(nmDeeplinkCallback: NMDeeplinkCallback?): Builder {
            this.nmDeeplinkCallback = nmDeeplinkCallback
            return this
        }

        fun nmPushActionCallbacks(nmPushActionCallbacks: NMPushActionCallbacks?): Builder {
            this.nmPushActionCallbacks = nmPushActionCallbacks
            return this
        }

        fun nmInAppMessageActionCallbacks(nmInAppMessageActionCallbacks: NMInAppMessageActionCallbacks?): Builder {
            this.nmInAppMessageActionCallbacks = nmInAppMessageActionCallbacks
            return this
        }

        fun nmWebWidgetCallbacks(nmWebWidgetCallbacks: NMWebWidgetCallbacks?): Builder {
            this.nmWebWidgetCallbacks = nmWebWidgetCallbacks
            return this
        }

        fun nmPushPresentationCallbacks(nmPushPresentationCallbacks: NMPushPresentationCallbacks?): Builder {
            this.nmPushPresentationCallbacks = nmPushPresentationCallbacks
            return this
        }

        fun usePushInstanceId(usePushInstanceId: Boolean): Builder {
            this.usePushInstanceId = usePushInstanceId
            return this
        }

        // Appends each time, so adding the same provider twice stores it twice.
        fun addProvider(provider: NMProvider): Builder {
            this.providers?.add(provider)
            return this
        }

        // The context is stored on the builder, so building again with another context changes the
        // builder but not configurations already built.
        fun build(context: Context): ObsalioConfiguration {
            this.context = context
            return ObsalioConfiguration(this)
        }
    }

    init {
        apiKey = builder.getApiKey()
        baseUrl = builder.getBaseUrl()
        huaweiSenderId = builder.getHuaweiSenderId()
        sslPinKeys = builder.getSslPinKeys()
        context = builder.getContext()
        disableSerializeRule = builder.getDisableSerializeRule()
        firebaseSenderId = builder.getFirebaseSenderId()
        logging = builder.getLogging() ?: false
        // An explicit logLevel comes first, then the deprecated flag: logging(true) gives DEBUG,
        // logging(false) gives NONE, and leaving both unset gives ERROR. For example,
        // logging(true) together with logLevel(NONE) yields NONE.
        logLevel = builder.getLogLevel() ?: when (builder.getLogging()) {
            true -> ObsalioLogLevel.DEBUG
            false -> ObsalioLogLevel.NONE
            null -> ObsalioLogLevel.ERROR
        }
        nmPushActionCallbacks = builder.getNmPushActionCallbacks()
        nmInAppMessageActionCallbacks = builder.getNmInAppMessageActionCallbacks()
        nmWebWidgetCallbacks = builder.getNmWebWidgetCallbacks()
        nmPushPresentationCallbacks = builder.getNmPushPresentationCallbacks()
        nmDeeplinkCallback = builder.getNmDeeplinkCallback()
        usePushInstanceId = builder.getUsePushInstanceId()
        providers = builder.getProviders()
    }
}
