/*
 * Shares one StubBackend per JVM, the SDK's init and polling waits among all the tests. initSdk
 * plays a process start, calls Obsalio.init with the current Application, and then lets requests
 * left from an earlier test settle. await polls a condition while running the main looper, and
 * awaitDrained, awaitRequests and awaitEvents are conditions built on it. initWithSession adds the
 * first activity and the session once per JVM, then clears the backend's records.
 */
package com.obsalio

import android.app.Application
import android.os.Looper
import com.obsalio.core.NMSDKModule
import com.obsalio.stubs.backend.StubBackend
import org.junit.Assert.assertTrue
import java.util.concurrent.atomic.AtomicBoolean
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: one stand-in backend per JVM (surefire gives each test class its own JVM,
 * as the SDK's singletons live for the process), the app's init, and waiting while the main
 * looper runs.
 */
object SdkTestSupport {

    /**
     * lazy: started on first use and kept for the rest of the JVM.
     */
    val backend: StubBackend by lazy { StubBackend().start(0) }

    fun app(): Application = RuntimeEnvironment.getApplication()

    /**
     * What Android does when the app's process starts: it creates the manifest's content providers,
     * so androidx.startup runs NMInitializer. (Robolectric doesn't create them by itself.)
     */
    fun startProcess() {
        // Setting up androidx.startup's provider under this authority runs its onCreate, and with
        // it the initializers.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obsalio.androidx-startup")
    }

    fun configuration(apiKey: String = "test-api-key"): ObsalioConfiguration.Builder =
        ObsalioConfiguration.Builder()
            .apiKey(apiKey)
            .baseUrl(backend.baseUrl())
            .firebaseSenderId("test-sender")
            .logLevel(ObsalioLogLevel.DEBUG)

    /**
     * The app's init, as an Application would call it; the app of each test becomes the SDK's.
     */
    fun initSdk(builder: ObsalioConfiguration.Builder = configuration()) {
        startProcess()
        // Set before init, so the SDK's context is this test's Application.
        NMMainModule.context = app()
        Obsalio.init(builder.build(app()))
        drain()
    }

    /**
     * Lets the requests of an earlier test of the class finish (for up to 5 s), so that they don't
     * reach the backend after a test cleared its records.
     */
    private fun drain() {
        // No session yet means no earlier test has run in this JVM, so nothing can be left to
        // drain.
        if (sessionId == null) return
        val drained = AtomicBoolean(false)
        NMSDKModule.networkManager.notifyWhenDrained { drained.set(true) }
        // 5 s in nanoseconds. Unlike await, running out of time here is not a failure.
        val end = System.nanoTime() + 5_000_000_000
        while (!drained.get() && System.nanoTime() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Runs every task already posted to the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // Milliseconds to nanoseconds: the default 10_000 ms sets the deadline 10 s ahead.
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (!condition()) {
            idle()
            // The condition is checked before the deadline, so a condition that has just become
            // true never fails.
            assertTrue("Timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(20)
        }
        // One more pass, so main-thread work posted as the condition turned true runs before the
        // caller goes on.
        idle()
    }

    /** Waits until the SDK has no request queued or on its way. */
    fun awaitDrained(timeoutMillis: Long = 10_000) {
        var drained = false
        // The callback is expected once the network manager has nothing queued or on its way.
        NMSDKModule.networkManager.notifyWhenDrained { drained = true }
        await("the SDK's requests sent", timeoutMillis) { drained }
    }

    /** Waits until the backend has received [count] requests on [path]. */
    fun awaitRequests(path: String, count: Int = 1) =
        await("$count request(s) on $path") { backend.requests(path).size >= count }

    /** Waits until the backend has received events with these codes. */
    fun awaitEvents(vararg codes: String) =
        await("events ${codes.toList()}") { backend.eventCodes().containsAll(codes.toList()) }

    /**
     * Init and, once per JVM, the app's first activity, which opens the session (later tests of the
     * class reuse it: the SDK counts that activity as still open).
     */
    fun initWithSession() {
        initSdk()
        if (sessionId == null) {
            // The activity is left open, and the SDK still counts it in later tests.
            Robolectric.buildActivity(android.app.Activity::class.java).setup()
            awaitRequests("/session/init")
            await("the session id") { sessionId != null }
        }
        // Records are cleared after the session start, so tests see only their own requests.
        backend.clearRecords()
    }

    /**
     * Read each time, so it turns non-null as soon as the SDK stores a session.
     */
    val sessionId: String? get() = NMSDKModule.stateManager.getIdentifiers().getSessionId()
}
