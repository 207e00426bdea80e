/*
 * Runs the activity from openShop through its lifecycle and reads the events it causes from the
 * backend: n:oa and n:tia around a visit, n:sco and n:scc as pages open and close. Pages are named
 * by their ee field. screen waits for an event of a page and takes the last one, so a page that
 * opened twice gives the newer event. tearDown calls closeApp after each test.
 */
package com.obsalio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LifecycleTrackingTest {

    @Before
    fun setUp() {
        initSdk()
        backend.clearRecords()
    }

    @After
    fun tearDown() = closeApp()

    /**
     * Builds a JsonArray so that eg and eh compare by JSON equality.
     */
    private fun list(vararg names: String) = JsonArray().apply { names.forEach { add(it) } }

    private fun screen(code: String, page: String): JsonObject {
        await("$code of $page") { backend.events(code).any { it.get("ee")?.asString == page } }
        return backend.events(code).last { it.get("ee")?.asString == page }
    }

    @Test
    fun appOpenThenBackgroundSendsTimeInApp() {
        val shop = openShop()
        // The wait is in real time, and ft is expected to be at least the second slept.
        Thread.sleep(1_000)
        shop.pause().stop()

        awaitEvents("n:oa", "n:tia")
        assertTrue(backend.events("n:tia").last().get("ft").asDouble >= 1.0)
    }

    @Test
    fun screenFlowReportsActivityAndFragmentPages() {
        val shop = openShop()
        // The activity and the fragment it resumes right after it make one page.
        val home = screen("n:sco", "Shop|Home")
        assertEquals(list("Home"), home.get("eg"))
        assertTrue(backend.events("n:sco").none { it.get("ee").asString == "Shop" })

        // The shadow clock moves 4 s, and el of Home's close is expected to be within 0.5 of that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        shop.get().showCart()
        val homeClosed = screen("n:scc", "Shop|Home")
        assertEquals(4.0, homeClosed.get("el").asDouble, 0.5)
        assertEquals(JsonPrimitive(false), homeClosed.get("fg"))
        val cart = screen("n:sco", "Shop|Cart")
        assertEquals("Shop|Home", cart.get("ef").asString)
        assertEquals(list("Cart"), cart.get("eg"))
        assertEquals(list("Home"), cart.get("eh"))

        // Leaving the app exits the page; coming back opens it again.
        shop.pause().stop()
        assertEquals(JsonPrimitive(true), screen("n:scc", "Shop|Cart").get("fg"))
        backend.clearRecords()
        // The records were cleared, so this n:sco is from the return, and its ef still names Home.
        shop.restart().resume()
        assertEquals("Shop|Home", screen("n:sco", "Shop|Cart").get("ef").asString)
        shop.pause().stop()
        // Waiting for n:tia lets the background step finish before the test ends.
        awaitEvents("n:tia")
    }

    @Test
    fun noScreenFlowWhenTheAppConfigTurnsItOff() {
        backend.setAppConfigField("sfe", JsonPrimitive(false))
        try {
            val shop = openShop()
            shop.get().showCart()
            shop.pause().stop()
            // n:tia shows the run has gone through, so a missing n:sco is not merely late.
            awaitEvents("n:tia")
            assertTrue(backend.events("n:sco").none { it.get("ee").asString.startsWith("Shop") })
        } finally {
            // The backend keeps the field across tests, so it is put back even when an assertion
            // fails.
            backend.setAppConfigField("sfe", JsonPrimitive(true))
        }
    }
}
