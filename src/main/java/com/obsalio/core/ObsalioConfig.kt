/*
 * Loads a JSON settings file from the app's assets and exposes typed values read from the parsed
 * object. load logs and returns null if the asset cannot be read or parsed. sslPinKeys is computed
 * once during construction. The sender IDs and animation styles are re-read from the JSON on every
 * access through optString. optString logs a value of the wrong type and yields null, and the
 * animation styles fall back to DEFAULT.
 */
package com.obsalio.core

import android.content.Context
import com.obsalio.ObsalioJsonUtil
import com.obsalio.inapp.models.ObsalioAnimationStyle
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor means instances only come from load.
 */
class ObsalioConfig private constructor(private val json: JSONObject) {
    companion object {
        private const val CONFIG_FILE_NAME = "obsalio-config.json"
        private const val KEY_SSL_PIN_KEYS = "ssl_pin_keys"
        private const val KEY_FIREBASE_SENDER_ID = "firebase_sender_id"
        private const val KEY_HUAWEI_SENDER_ID = "huawei_sender_id"
        private const val KEY_POPUP_ANIMATION_TYPE = "popup_animation_type"
        private const val KEY_BANNER_ANIMATION_TYPE = "banner_animation_type"

        @JvmStatic
        fun load(context: Context): ObsalioConfig? {
            return try {
                // use closes the asset stream even when reading or parsing throws.
                context.assets.open(CONFIG_FILE_NAME).use {
                    val json = it.bufferedReader().readText()
                    ObsalioConfig(JSONObject(json))
                }
            } catch (e: IOException) {
                NMSDKModule.logger.e("Obsalio: '$CONFIG_FILE_NAME' could not be read. Cause: ${e.message}")
                null
            } catch (e: JSONException) {
                NMSDKModule.logger.e("Obsalio: '$CONFIG_FILE_NAME' could not be parsed. Cause: ${e.message}")
                null
            }
        }
    }

    /**
     * This runs inside load's try block. A present but non-array value therefore makes
     * getJSONArray throw JSONException, and load returns null. An absent key gives null, not an
     * empty list.
     */
    val sslPinKeys: List<String>? = if (json.has(KEY_SSL_PIN_KEYS)) {
        ObsalioJsonUtil.getStringListFromJsonArray(json.getJSONArray(KEY_SSL_PIN_KEYS))
    } else {
        null
    }

    val firebaseSenderId: String?
        get() = optString(KEY_FIREBASE_SENDER_ID)

    val huaweiSenderId: String?
        get() = optString(KEY_HUAWEI_SENDER_ID)

    val popupAnimationStyle: ObsalioAnimationStyle
        get() = optAnimationStyle(KEY_POPUP_ANIMATION_TYPE)

    val bannerAnimationStyle: ObsalioAnimationStyle
        get() = optAnimationStyle(KEY_BANNER_ANIMATION_TYPE)

    private fun optString(key: String): String? {
        // An absent key returns null without logging. A present value that is not a string, such
        // as the number 5, is logged and also gives null.
        if (!json.has(key)) return null
        val value = json.opt(key)
        return (value as? String) ?: run {
            logTypeMismatch(key, value)
            null
        }
    }

    private fun optAnimationStyle(key: String): ObsalioAnimationStyle {
        // A null from fromRawValue, including when optString returned null, becomes DEFAULT.
        return ObsalioAnimationStyle.fromRawValue(optString(key)) ?: ObsalioAnimationStyle.DEFAULT
    }

    private fun logTypeMismatch(key: String, actualValue: Any?) {
        val actualString = actualValue?.let { it::class.simpleName } ?: "null"
        // Only the value's type name is logged, not the value itself.
        NMSDKModule.logger.e("Obsalio: '$CONFIG_FILE_NAME' key '$key' should be a string, but was: $actualString")
    }
}
