/*
 * Checks that init still reaches the OPERATING state when certificate pins are given for a base
 * URL that carries a port and a path.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.NMSDKModule
import com.obsalio.core.SDKState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Init with certificate pins. A class of its own: the SDK builds its HTTP client, and reads the
 * pins, once per process.
 */
@RunWith(RobolectricTestRunner::class)
class StartWithPinsTest {

    @Test
    fun pinsForABaseUrlWithPortAndPathLetTheSdkStart() {
        // Only the resulting SDK state is asserted, not any request to this base URL.
        initSdk(configuration().baseUrl("https://127.0.0.1:1/api/")
            .sslPinKeys("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))

        assertEquals(SDKState.OPERATING, NMSDKModule.stateManager.getSdkState())
    }
}
