/*
 * Exercises the account features of the SDK's public API against the backend's records: identify,
 * profile updates, the three contact permissions, category preferences, coupon paging and remote
 * config. Results come back through callbacks, which Told captures. Each test starts a call, waits
 * on Told or on a backend record, and then checks both what the app was told and what the backend
 * received or stored.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.callbacks.NMRemoteConfigCallback
import com.obsalio.callbacks.NMResultCallback
import com.obsalio.core.NMSDKModule
import com.obsalio.data.NMCategoryChannel
import com.obsalio.data.NMCategoryPreference
import com.obsalio.data.NMCategoryPreferenceFilter
import com.obsalio.data.NMCategoryPreferenceUpdate
import com.obsalio.data.NMCouponDetail
import com.obsalio.data.RemoteConfigEntryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.startCoroutine

/**
 * Identify, user profile, email/SMS/WhatsApp permission, category preferences,
 * coupons and remote config, from the facade to the stand-in backend and back to the app.
 */
@RunWith(RobolectricTestRunner::class)
class UserAccountTest {

    /** What a callback was told: the result and the error. */
    private class Told<T> : NMResultCallback<T> {
        /**
         * Volatile because the callback can run on another thread while the test thread polls it;
         * null means the callback has not run yet.
         */
        @Volatile var answer: Pair<T?, ObsalioError?>? = null
        override fun onResult(result: T?, error: ObsalioError?) {
            answer = result to error
        }

        /**
         * Blocks until the callback has run, fails the test if an error was reported, and returns
         * the result, which may itself be null.
         */
        fun await(what: String): T? {
            await(what) { answer != null }
            assertNull(answer!!.second)
            return answer!!.first
        }
    }

    /** Queued requests wait for a session: the first test's activity opens it. */
    @Before
    fun setUp() = SdkTestSupport.initWithSession()

    @Test
    fun identifySendsTheUserAndReturnsItsSegments() {
        val user = NMUser()
        user.setUserId("user-1")
        user.setEmail("ada@example.com")
        user.setWhatsAppNumber(null)
        val told = Told<ObsalioUserIdentifyResult>()

        Obsalio.identify(user, told)

        val result = told.await("the identify result")
        assertEquals(listOf("new-users", "android"), result!!.segments.map { it.name })
        val body = backend.lastBody("/user/update-identify")
        assertEquals("user-1", body.getAsJsonObject("ids").get("uid").asString)
        // Set, cleared and never set: a value, an explicit null, and no key at all.
        assertEquals("ada@example.com", body.get("email").asString)
        assertTrue(body.get("wpNumber").isJsonNull)
        assertFalse(body.has("msisdn"))
        assertEquals("ada@example.com", backend.users()["user-1"]!!.get("email").asString)
        // Later requests carry the user id.
        assertEquals("user-1", NMSDKModule.stateManager.getIdentifiers().getUserId())
    }

    @Test
    fun userProfileFromTheFacadeAndFromAWrapperMapReachTheBackend() {
        val profile = NMUserProfile()
        profile.name.set("Ada")
        profile.surname.set(null) // ignored: nothing is sent for it
        profile.externalSegments.add(mutableListOf("vip"))
        // Starts as a non-null error, so the wait below ends only when the listener reports null.
        var error: ObsalioError? = ObsalioError.generalInstance("not told")

        Obsalio.updateUserProfile(profile) { error = it }
        await("the profile listener") { error == null }
        // The second update goes through the map-based path with a raw key, and the wait asks for
        // two requests, one per path.
        InternalObsalio.updateUserProfile(mapOf("pj" to "Izmir"))
        awaitRequests("/user/update-user-profile", 2)

        // Only the first request comes from the facade, so it is the one checked for the absent
        // key.
        val sent = backend.requests("/user/update-user-profile").first().body.getAsJsonObject("prfl")
        assertFalse(sent.has("pb"))
        // The backend files profiles under the uid of the last request; a dash is used when no uid
        // was sent.
        val uid = backend.requests("/user/update-user-profile").last().ids().get("uid")?.asString ?: "-"
        // The kept profile merges both requests: the name and external segment from the first, and
        // pj from the second.
        val kept = backend.profiles()[uid]!!
        assertEquals("Ada", kept.get("pa").asString)
        assertEquals("vip", kept.getAsJsonArray("pc")[0].asString)
        assertEquals("Izmir", kept.get("pj").asString)
    }

    @Test
    fun permissionsThatWereSetAreWhatGetReturns() {
        Obsalio.setEmailPermission(true)
        Obsalio.setSmsPermission(false)
        Obsalio.setWhatsAppPermission(true)
        // The three setters are called in order, and the test waits for the last one's record
        // before reading any of them back.
        await("the three permissions") { backend.permission("whatsapp") != null }

        val email = Told<Boolean>().also { Obsalio.getEmailPermission(it) }
        val sms = Told<Boolean>().also { Obsalio.getSmsPermission(it) }
        val whatsApp = Told<Boolean>().also { Obsalio.getWhatsAppPermission(it) }

        assertEquals(true, email.await("the email permission"))
        assertEquals(false, sms.await("the SMS permission"))
        assertEquals(true, whatsApp.await("the WhatsApp permission"))
    }

    @Test
    fun categoryPreferenceThatWasSetIsWhatGetReturns() {
        val set = Told<Unit>()
        // The same 3 and channel are used in the filter below, so exactly one category with one
        // channel preference is expected.
        Obsalio.setCategoryPreference(NMCategoryPreferenceUpdate(3, true, NMCategoryChannel.EMAIL), set)
        set.await("the category preference set")

        val got = Told<List<NMCategoryPreference>>()
        Obsalio.getCategoryPreferences(NMCategoryPreferenceFilter(3, NMCategoryChannel.EMAIL), got)

        val category = got.await("the category preferences")!!.single()
        assertEquals("Newsletter", category.categoryName)
        val channel = category.channelPreferences!!.single()
        assertEquals(NMCategoryChannel.EMAIL, channel.channel)
        assertEquals(true, channel.optInStatus)
    }

    @Test
    fun couponsComeOnePageAtATime() {
        val told = Told<List<NMCouponDetail>>()

        // Both arguments are 2, and the backend's answer is compared as exactly two codes in
        // order.
        Obsalio.fetchCoupons(2, 2, told)

        assertEquals(listOf("BDAY2025", "LOYAL20"), told.await("the coupons")!!.map { it.code })
    }

    @Test
    fun remoteConfigComesTypedAndItsVersionGoesWithTheNextFetch() {
        // As a Java app calls it: the callback is the continuation.
        fun fetch(): HashMap<String, RemoteConfigEntry>? {
            var fetched: HashMap<String, RemoteConfigEntry>? = null
            var failed: String? = null
            val callback = object : NMRemoteConfigCallback() {
                override fun onRemoteConfigFetched(data: HashMap<String, RemoteConfigEntry>?) {
                    fetched = data
                }

                override fun onRemoteConfigError(msg: String) {
                    failed = msg
                }
            }
            // The call returns at once; completion is seen by polling the two captured fields
            // below.
            suspend { Obsalio.fetchRemoteConfig() }.startCoroutine(callback)
            await("the remote config") { fetched != null || failed != null }
            assertNull(failed)
            return fetched
        }

        val data = fetch()!!
        assertEquals(RemoteConfigEntryType.NUMBER, data["max_items"]!!.type)
        assertEquals(RemoteConfigEntryType.BOOLEAN, data["new_checkout"]!!.type)
        assertEquals("Hello from the stand-in backend", data["welcome_text"]!!.value)
        // The first fetch sends an empty rcv, as no version is stored yet.
        assertEquals("", backend.lastBody("/remote-config/get").get("rcv").asString)

        // The version is stored asynchronously, so the second fetch waits for it; otherwise rcv
        // could again be empty.
        await("the version kept") { NMSDKModule.storage.get<String>(KEY_REMOTE_CONFIG_VERSION) != null }
        fetch()
        // The second fetch sends the stored version back in rcv.
        assertEquals("12-2", backend.lastBody("/remote-config/get").get("rcv").asString)
    }
}
