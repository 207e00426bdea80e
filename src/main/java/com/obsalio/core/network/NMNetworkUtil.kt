/*
 * Holds stateless network helpers. They normalize Retrofit base URLs, check current connectivity,
 * and validate URLs and certificate pin strings against fixed patterns.
 */
package com.obsalio.core.network

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object NMNetworkUtil {

    private fun baseUrlHasPathBeyondHost(trimmedUrl: String): Boolean {
        val parsed = trimmedUrl.toHttpUrlOrNull()
            ?: return false
        return parsed.pathSegments.any { it.isNotEmpty() }
    }

    /**
     * Retrofit requires a trailing `/` on non-empty paths (e.g. https://host/api → https://host/api/).
     * Root URLs (e.g. https://host) are left unchanged.
     */
    internal fun ensureRetrofitBaseUrl(trimmedUrl: String): String {
        if (!baseUrlHasPathBeyondHost(trimmedUrl)) return trimmedUrl
        if (trimmedUrl.endsWith('/')) return trimmedUrl
        return "$trimmedUrl/"
    }

    /**
     * The pattern requires http or https, a host ending in a dot and two to six lowercase letters,
     * and then an optional path, query or fragment.
     */
    private val urlRegex = Regex("^https?://(www\\.)?[a-zA-Z0-9@:%.\\-_+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_.~#?&/=]*)$")

    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork needs API 23. Older devices use the deprecated NetworkInfo check, which
        // also accepts a connection that is still being established.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            connectivityManager.getNetworkCapabilities(activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    fun isValidUrl(context: Context, potentialUrl: String?): Boolean {
        if (potentialUrl.isNullOrBlank()) {
            return false
        }

        // Debuggable builds accept any non-blank string and skip the pattern, so, for example, an
        // IP-address URL passes there.
        val isDebuggable = (context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable) {
            return true
        }

        return potentialUrl.matches(urlRegex)
    }

    /**
     * Validates a certificate public-key pin string (`sha256/` followed by Base64 ending in `=`).
     */
    fun isValidSha256(pin: String): Boolean = pin.matches(Regex("^sha256/[A-Za-z0-9+/]{43}=$"))
}
