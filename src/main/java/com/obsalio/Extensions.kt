/*
 * Provides internal helpers for density-based size conversion, a Gson parse that returns a
 * fallback on failure, and a lookup of the activity that hosts a view.
 */
package com.obsalio

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View

import com.google.gson.Gson
import com.obsalio.core.NMSDKModule

import java.lang.reflect.Type

/**
 * Divides by the density and truncates the result, so 25 at a density of 2.0 gives 12.
 */
internal inline val Int.dp
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

internal inline val Int.px
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

internal inline fun <reified T: Any> Gson.tryFromJson(json: String, defaultValue: T, customType: Type? = null): T {
    val logger = NMSDKModule.logger
    return try {
        // Passing a customType lets generic targets such as lists parse with their element types.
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

/**
 * The activity that hosts this view, found by unwrapping the view's context; null when the view
 * lives outside an activity, for example in an application-context window.
 */
internal fun View.findActivity(): Activity? {
    var context = this.context
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
