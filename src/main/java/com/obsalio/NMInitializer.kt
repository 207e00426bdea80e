/*
 * Starts the SDK through androidx.startup. create ensures WorkManager exists, then sets up
 * dependency injection from the application context. Next it registers the lifecycle manager for
 * activity callbacks on the main thread, and a run-time battery-low receiver. initializeComponents
 * lets callers trigger the same path by hand, and AppInitializer runs create at most once per
 * process.
 */
package com.obsalio

import com.obsalio.core.NMSDKModule
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.startup.AppInitializer
import androidx.startup.Initializer
import androidx.work.Configuration
import androidx.work.WorkManager
import com.obsalio.analytics.ObsalioBatteryReceiver

class NMInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        // Set up WorkManager with a default configuration if it hasn't been initialized yet
        try {
            // getInstance throws when WorkManager has not been initialized and cannot initialize
            // itself on demand; the catch then initializes it with default settings.
            WorkManager.getInstance(context)
        } catch (e: Exception) {
            val configuration: Configuration = Configuration.Builder().build()
            WorkManager.initialize(context, configuration)
        }
        NMMainModule.initializeDI(context.applicationContext)
        initLifeCycleObservers(context)
        // BATTERY_LOW is an implicit broadcast: from API 26 only receivers registered at run time
        // get it, not the manifest's.
        context.applicationContext.registerReceiver(ObsalioBatteryReceiver(), IntentFilter(Intent.ACTION_BATTERY_LOW))
    }

    private fun initLifeCycleObservers(context: Context) {
        val lifeCycleManager = NMSDKModule.lifeCycleManager
        // Registration runs directly on the main thread; from any other thread it is posted to the
        // main looper, so registration may finish after this method returns.
        if (Looper.getMainLooper().thread == Thread.currentThread())
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                lifeCycleManager
            )
        else
            Handler(context.mainLooper).post {
                (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                    lifeCycleManager
                )
            }
        Log.i("NMInitializer", "ObsalioCore was initialized.")
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // With no prerequisite initializers, androidx.startup does not run any other component
        // before this one.
        return emptyList()
    }

    companion object {
        @JvmStatic
        fun initializeComponents(context: Context) {
            AppInitializer.getInstance(context)
                .initializeComponent(NMInitializer::class.java)
        }
    }
}
