/*
 * Sends one of each public event through Obsalio.sendEvent once the session is open, waits until
 * every code reaches the stub backend, and then checks a few payloads: the generic event's
 * attributes, the product merged into its event, and a field the app config hides.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.events.ObsalioEventBatteryLevel
import com.obsalio.events.ObsalioEventGeneric
import com.obsalio.events.ObsalioEventInAppPurchase
import com.obsalio.events.ObsalioEventLiveActivityManualClose
import com.obsalio.events.ObsalioEventLogin
import com.obsalio.events.ObsalioEventRegister
import com.obsalio.events.ObsalioEventScreenView
import com.obsalio.events.ObsalioEventSearch
import com.obsalio.events.ObsalioEventShare
import com.obsalio.events.commerce.ObsalioEventCartAddProduct
import com.obsalio.events.commerce.ObsalioEventCartRemoveProduct
import com.obsalio.events.commerce.ObsalioEventCartView
import com.obsalio.events.commerce.ObsalioEventOrderCancel
import com.obsalio.events.commerce.ObsalioEventProductComment
import com.obsalio.events.commerce.ObsalioEventProductRate
import com.obsalio.events.commerce.ObsalioEventPurchase
import com.obsalio.events.commerce.ObsalioEventWishList
import com.obsalio.events.commerce.ObsalioLineItem
import com.obsalio.events.commerce.ObsalioProduct
import com.obsalio.events.media.ObsalioContent
import com.obsalio.events.media.ObsalioEventContentComment
import com.obsalio.events.media.ObsalioEventContentRate
import com.obsalio.events.media.ObsalioEventContentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTest {

    /**
     * Each test starts with the SDK set up and a session open.
     */
    @Before
    fun openSession() = SdkTestSupport.initWithSession()

    @Test
    fun eachPublicEventReachesEventFireWithItsCode() {
        // One product and one content, shared by the events that take them.
        val product = ObsalioProduct.Builder("p1", "Shoe", 10.0).build()
        val content = ObsalioContent.Builder("c1", "Clip", 1).build()
        val events = listOf(
            ObsalioEventGeneric("my:code", mapOf("color" to "red", "size" to 42)),
            ObsalioEventLogin("u1"), ObsalioEventRegister("u1"), ObsalioEventSearch("boots", 3),
            ObsalioEventShare("mail", "link"), ObsalioEventScreenView("Home", null, 1.5),
            ObsalioEventInAppPurchase("i1", "Gems", 2.0), ObsalioEventBatteryLevel(15),
            ObsalioEventLiveActivityManualClose("g1"),
            ObsalioEventCartAddProduct(product, 1, 10.0), ObsalioEventCartRemoveProduct(product, 1),
            ObsalioEventCartView(10.0, 1), ObsalioEventOrderCancel(10.0, 12.0, 1),
            ObsalioEventProductComment(product), ObsalioEventProductRate(product, 5),
            ObsalioEventPurchase(10.0, 12.0, listOf(ObsalioLineItem.Builder("p1", "Shoe", 10.0, 2).build())),
            ObsalioEventWishList(product),
            ObsalioEventContentComment(content), ObsalioEventContentRate(content, 4), ObsalioEventContentView(content)
        )
        // Sent one after another without waiting; the await below covers them all.
        events.forEach { Obsalio.sendEvent(it) }

        // Twenty codes for the twenty events; the wait checks only that each code arrives, not
        // which event sent it.
        val codes = listOf("my:code", "n:cl", "n:rg", "n:sr", "n:sh", "n:sv", "n:ip", "n:bl", "n:lamc",
            "n:acp", "n:rcp", "n:vt", "n:co", "n:cp", "n:rp", "n:ph", "n:wl", "n:cc", "n:rc", "n:vc")
        awaitEvents(*codes.toTypedArray())

        // single() also proves the generic event was sent only once.
        val generic = backend.events("my:code").single()
        // The generic event's map goes under "attr" with its value types kept: 42 comes back as a
        // number.
        assertEquals("red", generic.getAsJsonObject("attr").get("color").asString)
        assertEquals(42, generic.getAsJsonObject("attr").get("size").asInt)
        // The product's fields are merged into its event.
        assertEquals("p1", backend.events("n:wl").single().get("ea").asString)
        // The app config marks the search's result count ("ec") as private: it is left out.
        val search = backend.events("n:sr").single()
        // The search term is sent as "en".
        assertEquals("boots", search.get("en").asString)
        assertFalse(search.has("ec"))
    }
}
