/*
 * Brings the app to the foreground for the popup, web view and in-app message tests, and keeps
 * every activity it opens so each test can close them again. startApp inits the SDK with the
 * StubProvider and re-registers the SDK's lifecycle callbacks on the current Application. It then
 * opens HostActivity and waits for the session, the app config, the app-open event and an empty
 * queue, in that order. open and launchStarted add their controllers to the same list that
 * closeActivities empties, and launchStarted builds its screen from the intent the SDK itself
 * started.
 */
package com.obsalio

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitDrained
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.NMSDKModule
import com.obsalio.inapp.InAppMessageView
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the popup, web view and in-app message tests share: the app in the foreground with a
 * session and the backend's app config, pushes arriving through the stand-in provider, and the
 * SDK's screens built from the intents the SDK started.
 */
object PresentationTestSupport {

    /** The app's plain screen, in the foreground. */
    class HostActivity : Activity()

    /** A second screen of the app. */
    class OtherActivity : Activity()

    /**
     * Controllers in the order they were opened. closeActivities walks this list backwards, so the
     * newest screen closes first.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /**
     * The SDK's lifecycle callbacks live for the process and count started activities: each test
     * closes what it opened (a screen sent to the background comes back through restart()), and
     * what the SDK sends meanwhile goes out, so the next test starts the app afresh.
     */
    fun closeActivities() {
        /**
         * Screens a test already destroyed are skipped, so only live ones go through close().
         */
        opened.asReversed().forEach { if (!it.get().isDestroyed) it.close() }
        opened.clear()
        /**
         * Whatever closing the screens made the SDK send must reach the backend before the next
         * test clears its records.
         */
        awaitDrained(30_000)
    }

    /** init with the stand-in provider, then the app's first screen, a session and the app config. */
    fun startApp(builder: ObsalioConfiguration.Builder = configuration()): ActivityController<HostActivity> {
        initSdk(builder.addProvider(StubProvider()))
        // androidx.startup's AppInitializer lives for the process and runs NMInitializer once, so
        // only the first test's Application got the SDK's lifecycle callbacks: each test's new
        // Application gets them here, as a fresh process would.
        app().unregisterActivityLifecycleCallbacks(NMSDKModule.lifeCycleManager)
        // Unregistering first keeps the callbacks from being added twice when this Application
        // already holds them.
        app().registerActivityLifecycleCallbacks(NMSDKModule.lifeCycleManager)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().also { opened.add(it) }
        awaitRequests("/session/init")
        // htmlTemplates is non-null only once the backend's app config has been stored.
        await("the app config") { NMSDKModule.stateManager.getAppConfig().htmlTemplates != null }
        // The app open goes out once the session lets the queue go.
        awaitEvents("n:oa")
        // An empty queue here lets each test count only the requests its own steps cause.
        awaitDrained(30_000)
        return host
    }

    /** Another screen of the app, opened over what is on screen. */
    fun <T : Activity> open(activityClass: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(activityClass).setup().also { opened.add(it) }

    /** The in-app message banner shown over the activity, if any. */
    fun bannerOn(activity: Activity): InAppMessageView? =
        activity.findViewById<ViewGroup>(android.R.id.content).children.filterIsInstance<InAppMessageView>().firstOrNull()

    /** A push as the provider's messaging service hands it over: a map of data holding "_nm". */
    fun push(nm: String) = Obsalio.handlePushMessage(app(), mapOf("_nm" to nm))

    /**
     * Each call takes the next intent off the Application's queue of started activities, so a
     * later call no longer sees it.
     */
    fun nextStartedActivity(): Intent? = shadowOf(app()).nextStartedActivity

    /** Builds the screen the SDK started last, from the SDK's own intent. */
    fun <T : Activity> launchStarted(activityClass: Class<T>): ActivityController<T> {
        val intent = nextStartedActivity()
        assertNotNull("no activity was started", intent)
        // The class name is compared, so a different screen fails with both names shown.
        assertEquals(activityClass.name, intent!!.component?.className)
        return Robolectric.buildActivity(activityClass, intent).setup().also { opened.add(it) }
    }

    /**
     * The declared non-null return type makes a screen without the SDK's web view fail right here.
     */
    fun webViewOf(activity: Activity): WebView = activity.findViewById(R.id.obsalio_web_view)
}
