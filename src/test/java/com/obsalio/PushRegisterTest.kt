/*
 * Follows the provider's token from init to the app's onPushRegister and to /push/register. The
 * app is told right after init, and the backend gets the token twice once the session opens. The
 * calls to handlePushToken then show which later tokens are sent again: a repeat only when forced,
 * and a new token always. Only the new token reaches onPushRegister again.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.callbacks.NMPushActionCallbacks
import com.obsalio.stubs.provider.StubProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The provider's token reaches the app (onPushRegister) and the backend (/push/register).
 */
@RunWith(RobolectricTestRunner::class)
class PushRegisterTest {

    @Test
    fun providerTokenReachesTheAppAndTheBackendOnlyWhenChangedOrForced() {
        val provider = StubProvider()
        // Pairs of sender id and token, in the order onPushRegister is called.
        val registered = mutableListOf<Pair<String?, String?>>()
        initSdk(configuration().addProvider(provider).nmPushActionCallbacks(object : NMPushActionCallbacks {
            override fun onPushRegister(context: Context, senderId: String?, token: String?) {
                registered += senderId to token
            }
        }))
        // The callback fires with no session and before any activity exists.
        await("onPushRegister") { registered.isNotEmpty() }
        // test-sender comes from the sender id in the shared configuration.
        assertEquals("test-sender" to provider.component.token, registered.single())

        // /push/register waits for the session; the session start's behaviour sync sends it again.
        Robolectric.buildActivity(Activity::class.java).setup()
        awaitRequests("/push/register", 2)
        assertEquals(listOf(provider.component.token, provider.component.token), backend.pushTokens())

        // The same token again is not sent, unless forced; a new one is, and the app hears of it.
        Obsalio.handlePushToken(app(), provider.component.token, false)
        Obsalio.handlePushToken(app(), provider.component.token, true)
        Obsalio.handlePushToken(app(), "new-token", false)
        awaitRequests("/push/register", 4)
        // Leaves time for a fifth, unwanted request to arrive before the exact count.
        Thread.sleep(300)
        assertEquals(4, backend.requests("/push/register").size)
        assertEquals("new-token", backend.lastBody("/push/register").get("token").asString)
        // A second entry is expected only for the new token, not for the forced repeat of the old
        // one.
        await("onPushRegister for the new token") { registered.size == 2 }
        assertEquals("test-sender" to "new-token", registered.last())
    }
}
