/*
 * Passes every Android activity lifecycle event unchanged to one
 * NMActivityLifecycleCallbacksHandler, after setting up the SDK's dependency injection from the
 * given context. Building the object also publishes it through the companion instance, so other
 * SDK code can reach it later and call onObsalioKilled to clear the tracked views.
 */
package com.obsalio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.obsalio.analytics.NMActivityLifecycleCallbacksHandler

/**
 * This callback collects analytics data.
 */
class NMActivityLifecycleCallbacks(context: Context?) : Application.ActivityLifecycleCallbacks {

    private val callbacksHandler: NMActivityLifecycleCallbacksHandler

    init {
        // A null context throws a NullPointerException here, before instance is assigned or the
        // handler is created, so a failed construction never becomes visible through instance.
        NMMainModule.initializeDI(context!!)
        instance = this
        callbacksHandler = NMActivityLifecycleCallbacksHandler()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callbacksHandler.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        callbacksHandler.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        callbacksHandler.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        callbacksHandler.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        callbacksHandler.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        callbacksHandler.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        callbacksHandler.onActivityDestroyed(activity)
    }

    /**
     * Clears the views and layout listeners the handler tracks when the SDK is killed.
     */
    fun onObsalioKilled() {
        // Only the handler's tracked state is cleared; the companion instance is kept.
        callbacksHandler.clearAllTrackedViews()
    }

    companion object {
        /**
         * Holds the most recently built object, and stays null until the constructor has run.
         */
        internal var instance: NMActivityLifecycleCallbacks? = null
    }
}
