/*
 * Checks how the SDK starts. startProcess runs the startup initializer, which registers the
 * lifecycle callbacks and a context. Init, with either a configuration or ObsalioParams, then
 * moves the state manager to OPERATING. Tests that need a fresh start first reset the state to
 * UNINITIALIZED, because the state manager is shared by every test in the process.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.analytics.NMActivityLifecycleCallbacksHandler
import com.obsalio.core.NMSDKModule
import com.obsalio.core.SDKState
import com.obsalio.events.ObsalioEventScreenView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startupRegistersLifecycleAndInitMakesTheSdkOperate() {
        // androidx.startup's InitializationProvider runs NMInitializer when the process starts.
        SdkTestSupport.startProcess()
        assertTrue(NMActivityLifecycleCallbacksHandler.isNMActivityLifecycleCallbackSet)
        assertTrue(NMMainModule.hasContext())

        initSdk()

        assertEquals(SDKState.OPERATING, NMSDKModule.stateManager.getSdkState())
        assertFalse(Obsalio.shouldInitialize())
        assertEquals("test-api-key", NMSDKModule.stateManager.getApiKey())
    }

    @Test
    fun initWithParamsAfterStartupMakesTheSdkOperate() {
        // Resetting first makes the assertions reflect this init rather than a state left by an
        // earlier test in the process.
        NMSDKModule.stateManager.setSdkState(SDKState.UNINITIALIZED)
        SdkTestSupport.startProcess()

        Obsalio.init(ObsalioParams("params-api-key", baseUrl = SdkTestSupport.backend.baseUrl()))

        assertFalse(Obsalio.shouldInitialize())
        assertEquals("params-api-key", NMSDKModule.stateManager.getApiKey())
    }

    @Test
    fun initWithoutApiKeyLeavesTheSdkUninitialized() {
        NMSDKModule.stateManager.setSdkState(SDKState.UNINITIALIZED)

        // An empty API key is the failing input. The state stays UNINITIALIZED and
        // shouldInitialize stays true, and the event sent afterwards does not change that.
        initSdk(configuration(apiKey = ""))
        Obsalio.sendEvent(ObsalioEventScreenView())

        assertTrue(Obsalio.shouldInitialize())
        assertEquals(SDKState.UNINITIALIZED, NMSDKModule.stateManager.getSdkState())
    }
}
