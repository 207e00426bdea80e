/*
 * Starts the SDK when the process starts. onCreate builds an ObsalioConfiguration with a fixed API
 * key, a base URL read from the obsalio.baseUrl system property (with a local default), one
 * provider and INFO logging, then calls Obsalio.init. After that it registers the example's
 * referrer receiver at runtime, not exported, for the SDK's install-referrer action.
 */
package com.obsalio.example

import android.app.Application
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.obsalio.Obsalio
import com.obsalio.ObsalioConfiguration
import com.obsalio.ObsalioInstallReferrerReceiver
import com.obsalio.ObsalioLogLevel
import com.obsalio.stubs.provider.StubProvider

/**
 * The app's part: builds the SDK's configuration and starts it. The backend's address comes from
 * the system property obsalio.baseUrl (the stand-in backend's, in ExampleRun); the push/location
 * services are the stand-in provider.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // build(this) receives the Application as its context; Obsalio.init later takes
        // applicationContext from it.
        val configuration = ObsalioConfiguration.Builder()
            .apiKey("example-api-key")
            .baseUrl(System.getProperty("obsalio.baseUrl", "http://127.0.0.1:8080/"))
            .firebaseSenderId("example-sender")
            .logLevel(ObsalioLogLevel.INFO)
            .addProvider(StubProvider())
            .build(this)
        // A blank API key would make init log an error and leave the SDK uninitialized, so the
        // activity's sendEvent calls would be refused.
        Obsalio.init(configuration)
        // In a real app the manifest declares this receiver.
        ContextCompat.registerReceiver(this, ExampleReferrerReceiver(),
            IntentFilter(ObsalioInstallReferrerReceiver.ACTION_INSTALL_REFERRER_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
