package com.obsalio.push.action

import android.net.Uri

import com.google.gson.JsonObject

/**
 * Deep Link Action
 *     "uri": uri
 */
class ObsalioActionDeepLink (jsonObject: JsonObject) : ObsalioAction(jsonObject) {
    companion object {
        private const val DEEP_LINK = "uri"
    }

    /**
     * Deep Link as an Uri instance
     */
    val deepLink = try {
        // A value that cannot be read as a string gives null, the same as a missing key.
        if (jsonObject.has(DEEP_LINK)) {
            Uri.parse(jsonObject.get(DEEP_LINK).asString)
        } else null
    } catch (ex: Exception) {
        null
    }
}
