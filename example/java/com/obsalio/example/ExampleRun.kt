/*
 * Robolectric test that drives the whole example. A StubBackend is started once for the class, and
 * its URL is put into the obsalio.baseUrl property. The test then sets up the androidx.startup
 * provider, gives the provider component a referrer and creates the activity. It pumps the main
 * looper until the backend has received all three expected event codes or 15 seconds have passed,
 * prints every request and asserts that the codes arrived.
 */
package com.obsalio.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.obsalio.Obsalio
import com.obsalio.stubs.backend.StubBackend
import com.obsalio.stubs.provider.StubProviderComponent
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric (README: mvn test -Dtest=ExampleRun): Android starts the
 * process, the app inits the SDK against the stand-in backend, the activity opens and sends two
 * events; then it prints what the backend received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    companion object {
        /**
         * lateinit because it is assigned in startBackend; the test reads it, so startBackend must
         * run first.
         */
        private lateinit var backend: StubBackend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = StubBackend().start(0)
            // This is set before the test method runs, so ExampleApplication.onCreate reads this
            // URL instead of its default.
            System.setProperty("obsalio.baseUrl", backend.baseUrl())
        }
    }

    @Test
    fun run() {
        // The cast below throws if nmProviderComponent is null or of another type, so init must
        // already have stored the StubProvider's component by this point.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obsalio.androidx-startup")
        // What the install-referrer service would answer on this device.
        (Obsalio.nmProviderComponent as StubProviderComponent).referrer =
            mutableMapOf("referrerLink" to "utm_source=example&nm_campid=camp-1", "nm_campid" to "camp-1")
        // setup() takes the activity through create, start and resume, so its onCreate sends the
        // two events.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // 15_000_000_000 ns is 15 seconds, the longest the loop waits.
        val end = System.nanoTime() + 15_000_000_000
        while (!backend.eventCodes().containsAll(listOf("n:cl", "example:open", "n:ir")) && System.nanoTime() < end) {
            // Idling the main looper runs work posted to it, such as the screen-flow tracker's
            // update. The sleep gives other threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("\nThe stand-in backend received:")
        backend.requests().forEach { println("  ${it.method} ${it.path} ${it.body}") }
        // Repeats the loop's condition so that a timeout fails the test, but only after the
        // requests have been printed.
        assertTrue(backend.eventCodes().containsAll(listOf("n:cl", "example:open", "n:ir")))
        backend.stop()
    }
}
