/*
 * Builds the single Retrofit service that requests go through, on first use. requestService pulls
 * in retrofit, which pulls in the OkHttp client and the converter Gson, and the client in turn
 * pulls in the logging interceptor. Every request first passes a header interceptor that rebuilds
 * its header set from the state manager, then the body-level logger. Requests are also checked
 * against pins for the base URL's host when pin keys are configured.
 */
package com.obsalio.core.network

import android.text.TextUtils
import com.obsalio.BuildConfig
import com.obsalio.NMMainModule
import com.obsalio.Obsalio
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.core.util.ObsalioUtils
import okhttp3.logging.HttpLoggingInterceptor
import com.google.gson.Gson
import okhttp3.CertificatePinner
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

internal object NetworkFactory {

    /**
     * Fallback used by provideRetrofit when the stored base URL fails NMNetworkUtil.isValidUrl.
     */
    private const val BASE_URL = "https://sdkapi.obsalio.com"

    /**
     * Header names; the interceptor in provideOkHttpClient fills each one, taking the api key from
     * the state manager and the app key from the current app config.
     */
    private const val HEADER_API_KEY = "X-obsalio-api-key"

    private const val HEADER_OS = "X-obsalio-os"

    /**
     * The only value ever sent for HEADER_OS.
     */
    private const val VALUE_HEADER_OS = "ANDROID"

    private const val HEADER_SDK_V = "X-obsalio-sdkV"

    private const val HEADER_APP_VERSION_NAME = "X-obsalio-appV"

    private const val HEADER_APP_VERSION_CODE = "X-obsalio-appB"

    private const val HEADER_APP_ID = "X-obsalio-app-xid"

    private const val HEADER_APPKEY = "X-obsalio-app-key"

    /**
     * Sent only when a provider component is present.
     */
    private const val HEADER_PROVIDER = "X-obsalio-provider"

    /**
     * The whole chain is built on first access, so base URL and pin keys are read only once; later
     * state changes are not picked up.
     */
    @JvmStatic
    val requestService: RequestService by lazy { provideApiInterface() }

    /**
     * Same instance as requestService; Kotlin's lazy is synchronized by default, so concurrent
     * first calls still build one chain.
     */
    fun getApiService(): RequestService = requestService

    private val retrofit: Retrofit by lazy { provideRetrofit() }

    private val okHttpClient: OkHttpClient by lazy { provideOkHttpClient() }

    private val httpInterceptor: HttpLoggingInterceptor by lazy { provideHttpLoggingInterceptor() }

    private val gson: Gson by lazy { provideGson() }

    private fun provideApiInterface(): RequestService {
        return retrofit.create(RequestService::class.java)
    }

    private fun provideHttpLoggingInterceptor(): HttpLoggingInterceptor {
        val logger = ObsalioHttpLogger()
        val interceptor = HttpLoggingInterceptor(logger)
        // BODY logs request and response lines, headers and bodies through ObsalioHttpLogger.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return interceptor
    }

    private fun provideGson(): Gson {
        // This Gson feeds only the Retrofit converter; NMRetrofitCallback parses response text
        // with its own GsonUtil.gson() instance.
        return GsonUtil.gsonForOutGoing(NMSDKModule.stateManager)
    }

    private fun provideOkHttpClient(): OkHttpClient {
        val stateManager = NMSDKModule.stateManager
        var certificatePinnerBuilder = CertificatePinner.Builder()
        val pinKeys = stateManager.getSslPinKeys()
        // An empty pin list leaves the pinner empty, which pins nothing.
        if (pinKeys.isNotEmpty()) {
            val baseUrl = stateManager.getBaseUrl()
            // With a non-https base URL the error is logged and the client is still built, only
            // without pins.
            if (!baseUrl.startsWith("https://")) {
                NMSDKModule.logger
                    .e("In order to apply SSL pinning, base URL must start with \"https://\"")
            } else {
                // Pinned to the base URL's host; a path, a port or a trailing slash is no part of it.
                pinKeys.forEach { pinKey ->
                    certificatePinnerBuilder =
                        certificatePinnerBuilder.add(baseUrl.toHttpUrl().host, pinKey)
                }
            }
        }
        // Runs before the logging interceptor, so logged requests already carry these headers.
        // Header values are read again on every request.
        return OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->

                val originalRequest = chain.request()
                // Nullable values let lookups that may return null go in unchanged; the loop below
                // drops them.
                val headersMap: MutableMap<String, String?> = HashMap()

                // With no api key set, no api-key header is sent.
                stateManager.getApiKey()?.let { apiKey ->
                    headersMap[HEADER_API_KEY] = apiKey
                }

                headersMap[HEADER_OS] = VALUE_HEADER_OS
                headersMap[HEADER_SDK_V] = BuildConfig.obsalioSdkVersion
                headersMap[HEADER_APP_VERSION_NAME] = ObsalioUtils.getVersionName(NMMainModule.context)
                // The version code goes out as its decimal text.
                headersMap[HEADER_APP_VERSION_CODE] = ObsalioUtils.getVersionCode(NMMainModule.context).toString()
                headersMap[HEADER_APP_ID] = NMMainModule.context.packageName
                // Without a provider component, the provider header is left out.
                Obsalio.nmProviderComponent?.run {
                    headersMap[HEADER_PROVIDER] = provider
                }
                // A null or empty app key sends no app-key header.
                stateManager.getAppConfig().appKey?.let { appKey ->
                    if (!TextUtils.isEmpty(appKey)) headersMap[HEADER_APPKEY] = appKey
                }

                // Custom headers from the state manager are applied last and override any built-in
                // header with the same key.
                headersMap.putAll(stateManager.getHeadersMap())

                val allHeaders = mutableMapOf<String, String>()
                // Entries with null values are dropped rather than sent.
                for ((key, value) in headersMap) {
                    value?.let { allHeaders[key] = it }
                }

                // Header values are URL-encoded so that any character is valid in an HTTP header
                allHeaders.entries.forEach { entry -> entry.setValue(URLEncoder.encode(entry.value, "utf-8"))}

                // Encoding has already run by this point: URLEncoder turns a space into "+", so a
                // version name "1.0 beta" is sent as "1.0+beta".
                val headers = allHeaders.toHeaders()

                // Replaces every header on the original request with this set. Method and body are
                // carried over unchanged.
                val builder = originalRequest.newBuilder()
                    .headers(headers)
                    .method(originalRequest.method, originalRequest.body)
                val newRequest = builder.build()
                // Only the rebuilt request continues down the chain, to the logging interceptor
                // and then the network.
                chain.proceed(newRequest)
            })
            .addInterceptor(httpInterceptor)
            .certificatePinner(certificatePinnerBuilder.build())
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun provideRetrofit(): Retrofit {
        val stateManager = NMSDKModule.stateManager
        // Read once, when the lazy retrofit is first built.
        var baseUrl = stateManager.getBaseUrl()
        // An invalid stored URL falls back to the default endpoint.
        if (!NMNetworkUtil.isValidUrl(NMMainModule.context, baseUrl)) {
            baseUrl = BASE_URL
        }
        // Trimmed before NMNetworkUtil.ensureRetrofitBaseUrl prepares it; Retrofit.Builder.baseUrl
        // rejects a URL whose path does not end in "/".
        baseUrl = NMNetworkUtil.ensureRetrofitBaseUrl(baseUrl.trim())
        // The converter uses the lazy gson, and the shared OkHttp client brings its headers,
        // logging, pins and timeouts to every call.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }
}
