package com.obsalio

import android.content.res.Resources

import com.google.gson.Gson
import com.obsalio.core.NMSDKModule

import java.lang.reflect.Type

/**
 * Pixels to dp using system display density, truncated; 300 at density 2.0 gives 150.
 */
internal inline val Int.dp
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Dp to pixels, truncated; 100 at density 2.75 gives 275.
 */
internal inline val Int.px
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

internal inline fun <reified T: Any> Gson.tryFromJson(json: String, defaultValue: T, customType: Type? = null): T {
    val logger = NMSDKModule.getLogger()
    return try {
        // Pass customType for generic targets, since T::class.java drops type arguments.
        if (customType == null) {
            fromJson(json, T::class.java)
        } else {
            fromJson<T>(json, customType)
        }
    } catch (error: Error) {
        logger.e("GSON.fromJson() error occurred!! Reason :: Android OS.")
        defaultValue
    } catch (ex: Exception) {
        logger.e(ex, "GSON.fromJson() exception occurred!!. ${T::class.java.simpleName}")
        defaultValue
    }
}
