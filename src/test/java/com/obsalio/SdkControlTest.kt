/*
 * Checks the network result callback, internal log events and the SDK's state controls against the
 * stub backend. Each test runs after initWithSession, so the session is open and the backend's
 * records are empty. Tests that assert something was not sent first wait for a drained queue or
 * sleep briefly. The hold test ends with resume, so later tests can still send.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitDrained
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.AppConfig
import com.obsalio.core.NMSDKModule
import com.obsalio.core.SDKState
import com.obsalio.core.log.NMLogEventThrottle
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.events.ObsalioEventGeneric
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The network result callback, internal log events, and the SDK's state control
 * (hold, resume, kill, stop/start data transfer) with its effect on sending.
 */
@RunWith(RobolectricTestRunner::class)
class SdkControlTest {

    /**
     * A getter, so each use reads the current state.
     */
    private val state get() = NMSDKModule.stateManager.getSdkState()

    @Before
    fun setUp() = SdkTestSupport.initWithSession()

    private fun event(name: String) = Obsalio.sendEvent(ObsalioEventGeneric(name, mapOf("n" to 1)))

    @Test
    fun networkRequestCallbackIsToldEachReportedRequestsResult() {
        val results = CopyOnWriteArrayList<ObsalioNetworkRequestResult>()
        Obsalio.setNetworkRequestCallback { results += it }
        // Only the profile update is made to fail, with status 400.
        backend.failNext("/user/update-user-profile", 400)

        Obsalio.setSmsPermission(true)
        Obsalio.updateUserProfile(NMUserProfile().apply { city.set("Izmir") })
        // At least two: one result each for the SMS permission and the profile update.
        await("two results") { results.size >= 2 }
        // Removed again, so results of later requests don't land in this list.
        Obsalio.setNetworkRequestCallback(null)

        val sms = results.single { it.requestType == ObsalioNetworkRequestType.SET_SMS_PERMISSION }
        assertTrue(sms.isSuccess)
        val failure = results.single { it.requestType == ObsalioNetworkRequestType.UPDATE_USER_PROFILE }.failure!!
        assertEquals(400, failure.statusCode)
        assertEquals("stand-in failure", failure.message)
        // The 400 result is reported as not retried.
        assertFalse(failure.willRetry)
    }

    @Test
    fun logEventsAreThrottledAndOffWhenTheAppConfigSaysSo() {
        val reporter = NMSDKModule.logEventReporter
        reporter.report("test-tag", "first", "scope", NMLogEventThrottle.ONCE_PER_PROCESS)
        // With ONCE_PER_PROCESS, this second report under the same scope is expected to be
        // dropped.
        reporter.report("test-tag", "second", "scope", NMLogEventThrottle.ONCE_PER_PROCESS)
        val config = NMSDKModule.stateManager.getAppConfig()
        // With sle false in this config, log events are off, so even an ALWAYS report is not sent
        // while it is set.
        NMSDKModule.stateManager.setAppConfig(GsonUtil.gson().fromJson("""{"cfgV":1,"sle":false}""", AppConfig::class.java))
        reporter.report("off-tag", "not sent", "scope", NMLogEventThrottle.ALWAYS)
        // The earlier config is restored before anything else runs.
        NMSDKModule.stateManager.setAppConfig(config)
        event("after-logs")

        awaitDrained()
        val logs = backend.events("n:log")
        // Exactly one log event is expected: the first report.
        assertEquals(listOf("test-tag" to "first"), logs.map { it.get("ea").asString to it.get("eb").asString })
    }

    @Test
    fun holdSendsWhatIsQueuedThenHoldsUntilResume() {
        event("before-hold")
        Obsalio.hold()
        awaitEvents("before-hold")
        // The queued event goes out first, and only then does the state reach ON_HOLD.
        await("ON_HOLD") { state == SDKState.ON_HOLD }

        event("while-held")
        var error: ObsalioError? = null
        // While held, this is answered with the on-hold error instead of a request. The sleep
        // below gives the callback time to run.
        Obsalio.getEmailPermission { _, e -> error = e }
        Thread.sleep(300)
        assertFalse(backend.eventCodes().contains("while-held"))
        assertEquals(ObsalioError.sdkOnHoldInstance().errorCode, error!!.errorCode)

        Obsalio.resume()
        awaitEvents("while-held")
        assertEquals(SDKState.OPERATING, state)

        // With nothing queued and only a direct request on its way, hold waits for its answer.
        awaitDrained()
        var answered = false
        Obsalio.getEmailPermission { _, _ -> answered = true }
        Obsalio.hold()
        await("the answer") { answered }
        // ON_HOLD is reached only after the answer. The resume that follows leaves the SDK
        // operating for later tests.
        await("ON_HOLD after the answer") { state == SDKState.ON_HOLD }
        Obsalio.resume()
    }

    @Test
    fun stoppedDataTransferKeepsRequestsAndDropsLogEventsUntilStarted() {
        Obsalio.stopDataTransfer()
        event("while-stopped")
        // A log reported while transfer is stopped is never sent, even after transfer starts
        // again.
        NMSDKModule.logEventReporter.report("stopped-tag", "dropped", "scope", NMLogEventThrottle.ALWAYS)
        Thread.sleep(300)
        assertFalse(backend.eventCodes().contains("while-stopped"))

        Obsalio.startDataTransfer()
        // Requests queued while stopped are kept and sent on start.
        awaitEvents("while-stopped")
        awaitDrained()
        assertTrue(backend.events("n:log").none { it.get("ea").asString == "stopped-tag" })
    }

    @Test
    fun killStopsTheSdkAndItsProviderUntilInitAgain() {
        val provider = StubProvider()
        // Init again, this time with a provider whose killed flag the test reads below.
        initSdk(configuration().addProvider(provider))

        Obsalio.kill()
        event("after-kill")

        // After kill, the SDK reports that it must be initialised again.
        assertTrue(Obsalio.shouldInitialize())
        assertTrue(provider.component.killed)
        initSdk()
        event("after-init")
        awaitEvents("after-init")
        // The event sent after kill never reached the backend, even once the SDK was running
        // again.
        assertFalse(backend.eventCodes().contains("after-kill"))
    }
}
