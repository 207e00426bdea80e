/*
 * Exercises inbox paging, status updates, category fetches and status counts against the backend's
 * inbox data. Each SDK call answers through a callback, so result turns it into a plain return
 * value: it hands the call a setter, polls await until the setter has run, and returns the value.
 * fetch, setStatus and fetchCategories wrap their callbacks around result. The tests then compare
 * the SDK's objects with the request bodies the backend recorded. setUp clears the records, so
 * lastBody and requests see only the current test.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.AppConfig
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import com.obsalio.data.NMInboxStatus
import com.obsalio.data.ObsalioInboxCountFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Inbox calls against the stand-in's stubs/backend/data/inbox.json: five messages read or unread and
 * not expired (pi-1 unread campaigns, pi-2 unread orders, pi-3 read campaigns, pi-4 read news,
 * pi-5 unread orders), pi-6 deleted, pi-7 unread but expired. The status test puts back what it
 * changes, so the tests stay independent of their order.
 */
@RunWith(RobolectricTestRunner::class)
class InboxTest {

    @Before
    fun setUp() {
        initSdk()
        backend.clearRecords()
    }

    /**
     * T must be non-null because null means no answer yet. Callbacks whose values may be null are
     * wrapped first, in a Pair or a one-element list.
     */
    private fun <T : Any> result(what: String, start: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        start { value = it }
        await(what) { value != null }
        return value!!
    }

    private fun fetch(call: (ObsalioInbox.ObsalioInboxFetchCallback) -> Unit): Pair<ObsalioInbox?, ObsalioError?> =
        result("inbox fetch") { done ->
            call(object : ObsalioInbox.ObsalioInboxFetchCallback {
                override fun onFetchInbox(obsalioInbox: ObsalioInbox?, error: ObsalioError?) = done(obsalioInbox to error)
            })
        }

    /**
     * The error alone is null on success, so it travels in listOf(error) and single() unwraps it.
     */
    private fun setStatus(inbox: ObsalioInbox, pushObjects: List<ObsalioPushObject>, status: Int): ObsalioError? =
        result<List<ObsalioError?>>("inbox status") { done ->
            inbox.updateStatus(pushObjects, status, object : ObsalioInbox.ObsalioInboxStatusCallback {
                override fun onSetStatusInbox(error: ObsalioError?) = done(listOf(error))
            })
        }.single()

    private fun fetchCategories(call: (ObsalioInboxCategory.ObsalioInboxCategoryCallback) -> Unit) =
        result<Pair<ObsalioInboxCategory?, ObsalioError?>>("category fetch") { done ->
            call(object : ObsalioInboxCategory.ObsalioInboxCategoryCallback {
                override fun onFetchCategory(obsalioInboxCategory: ObsalioInboxCategory?, error: ObsalioError?) =
                    done(obsalioInboxCategory to error)
            })
        }

    private fun ids(inbox: ObsalioInbox) = inbox.pushObjects().map { it.pushInstanceId }

    /**
     * single throws unless exactly one stored message has this piid, so a status check also shows
     * the message is there once.
     */
    private fun backendStatus(piid: String) =
        backend.inboxMessages().map { it.asJsonObject }.single { it.get("piid").asString == piid }.get("st").asInt

    @Test
    fun fetchesTheInboxPageByPageUntilThereIsNoNextPage() {
        val filter = ObsalioInboxFilter.Builder().pageSize(2).build()

        val (inbox, error) = fetch { Obsalio.fetchInbox(filter, it) }
        assertNull(error)
        inbox!!
        // With page size 2 the pages are pi-1 and pi-2, then pi-3 and pi-4, then pi-5 alone. pi-6
        // and pi-7 fall outside the default filter.
        assertEquals(listOf("pi-1", "pi-2"), ids(inbox))
        // The first page already gives the total over all pages, five, though only two objects are
        // loaded.
        assertEquals(5, inbox.countForStatus(ObsalioPushObject.STATUS_READ or ObsalioPushObject.STATUS_UNREAD))
        assertTrue(inbox.hasNextPage())
        val first = backend.lastBody("/inbox/fetch")
        assertEquals(3, first.get("st").asInt)
        assertEquals(2, first.get("ps").asInt)
        // ie is false because this filter never asked for expired messages;
        // countsMessagesPerStatus sees it true after setIncludeExpired(true).
        assertFalse(first.get("ie").asBoolean)

        assertNull(fetch { inbox.fetchNextPage(it) }.second)
        // The filter carries the paging params of the page before.
        assertEquals(2, backend.lastBody("/inbox/fetch").getAsJsonObject("prms").get("nId").asInt)
        assertNull(fetch { inbox.fetchNextPage(it) }.second)
        assertEquals(listOf("pi-1", "pi-2", "pi-3", "pi-4", "pi-5"), ids(inbox))
        assertFalse(inbox.hasNextPage())
        // Counts of the last page plus the objects already loaded.
        assertEquals(2, inbox.countForStatus(ObsalioPushObject.STATUS_READ))
        assertEquals(3, inbox.countForStatus(ObsalioPushObject.STATUS_UNREAD))

        // A fetch past the last page answers with the same inbox and an error, and it sends no
        // request, so the count stays at three.
        val (same, noNextPage) = fetch { inbox.fetchNextPage(it) }
        assertTrue(same === inbox)
        assertEquals(ObsalioError.ERROR_INBOX_NO_NEXT_PAGE, noNextPage!!.errorCode)
        assertEquals(3, backend.requests("/inbox/fetch").size)
    }

    @Test
    fun setsTheStatusOfMessagesAndUpdatesTheLocalCounts() {
        val inbox = fetch { Obsalio.fetchInbox(ObsalioInboxFilter.Builder().build(), it) }.first!!
        // Destructuring takes the first two loaded objects, pi-1 and pi-2, both unread.
        val (first, second) = inbox.pushObjects()

        // READ is inside the filter: the message stays, relabelled.
        assertNull(setStatus(inbox, listOf(first), ObsalioPushObject.STATUS_READ))
        val set = backend.lastBody("/inbox/set")
        assertEquals("[\"pi-1\"]", set.get("piids").toString())
        assertEquals(1, set.get("st").asInt)
        assertFalse(set.get("all").asBoolean)
        assertEquals(ObsalioPushObject.STATUS_READ, backendStatus("pi-1"))
        assertEquals(ObsalioPushObject.STATUS_READ, first.inboxStatus)
        // pi-1 moves from unread to read, so read goes from 2 to 3 and unread from 3 to 2.
        assertEquals(3, inbox.countForStatus(ObsalioPushObject.STATUS_READ))
        assertEquals(2, inbox.countForStatus(ObsalioPushObject.STATUS_UNREAD))

        // DELETED is outside the filter: the message leaves the local list.
        assertNull(setStatus(inbox, listOf(second), ObsalioPushObject.STATUS_DELETED))
        assertEquals(ObsalioPushObject.STATUS_DELETED, backendStatus("pi-2"))
        assertEquals(listOf("pi-1", "pi-3", "pi-4", "pi-5"), ids(inbox))
        // Unread drops from 2 to 1, leaving only pi-5, and the read count stays at 3.
        assertEquals(1, inbox.countForStatus(ObsalioPushObject.STATUS_UNREAD))

        // Puts the stand-in's data back for the other tests.
        assertNull(setStatus(inbox, listOf(first, second), ObsalioPushObject.STATUS_UNREAD))
        assertEquals(ObsalioPushObject.STATUS_UNREAD, backendStatus("pi-1"))
        assertEquals(ObsalioPushObject.STATUS_UNREAD, backendStatus("pi-2"))
    }

    @Test
    fun anEmptyListOrAStatusOfSeveralBitsIsRejectedWithoutARequest() {
        val inbox = fetch { Obsalio.fetchInbox(ObsalioInboxFilter.Builder().build(), it) }.first!!

        val empty = setStatus(inbox, emptyList(), ObsalioPushObject.STATUS_READ)
        // take(1) gives a valid list, so only the status with two bits makes this call invalid.
        val twoBits = setStatus(inbox, inbox.pushObjects().take(1), ObsalioPushObject.STATUS_READ or ObsalioPushObject.STATUS_UNREAD)

        assertEquals(ObsalioError.ERROR_INVALID_PARAMETERS, empty!!.errorCode)
        assertEquals(ObsalioError.ERROR_INVALID_PARAMETERS, twoBits!!.errorCode)
        // Both are refused before sending: setUp cleared the records and no /inbox/set was
        // recorded.
        assertTrue(backend.requests("/inbox/set").isEmpty())
    }

    @Test
    fun fetchesCategoriesWithCountsAndTheirLatestMessage() {
        val filter = ObsalioCategoryFilter.Builder().pageSize(2).build()

        val (categories, error) = fetchCategories { Obsalio.fetchInboxCategory(filter, it) }
        assertNull(error)
        categories!!
        // The first category page starts at nId 0; the inbox paging test shows nId taking the
        // previous page's value.
        assertEquals(0, backend.lastBody("/inbox/categoryCount").getAsJsonObject("prms").get("nId").asInt)
        val (campaigns, orders) = categories.categories()
        assertEquals("campaigns", campaigns.categoryName)
        // campaigns holds pi-1 unread and pi-3 read, one of each. orders holds pi-2 and pi-5, both
        // unread.
        assertEquals(1, campaigns.readCount)
        assertEquals(1, campaigns.unReadCount)
        assertEquals("pi-1", campaigns.lastMessage.pushInstanceId)
        assertEquals("orders", orders.categoryName)
        assertEquals(2, orders.unReadCount)
        assertEquals("pi-2", orders.lastMessage.pushInstanceId)
        assertTrue(categories.hasNextPage())

        assertNull(fetchCategories { categories.fetchNextPage(it) }.second)
        // The second page appends news, whose one read message is pi-4, after the two categories
        // already loaded.
        assertEquals(listOf("campaigns", "orders", "news"), categories.categories().map { it.categoryName })
        assertEquals(1, categories.categories()[2].readCount)
        assertFalse(categories.hasNextPage())
    }

    @Test
    fun countsMessagesPerStatus() {
        // A private profile info list in the app config doesn't stop the request being written.
        val config = NMSDKModule.stateManager.getAppConfig()
        // setAppConfig replaces the whole config with one that has only ppi set, so the original
        // is saved first.
        NMSDKModule.stateManager.setAppConfig(GsonUtil.gson().fromJson("""{"ppi":["email"]}""", AppConfig::class.java))
        val filter = ObsalioInboxCountFilter.Builder()
            .setInboxStatus(NMInboxStatus.STATUS_ALL)
            .setIncludeExpired(true)
            .build()

        val (count, error) = result<Pair<com.obsalio.data.NMInboxStatusCount?, ObsalioError?>>("inbox count") { done ->
            Obsalio.getInboxCountForStatus(filter) { count, error -> done(count to error) }
        }
        // Put back as soon as the answer has come and before any assertion can fail, so later
        // tests get the original config.
        NMSDKModule.stateManager.setAppConfig(config)

        assertNull(error)
        val body = backend.lastBody("/inbox/count")
        assertEquals(7, body.get("st").asInt)
        assertTrue(body.get("ie").asBoolean)
        assertEquals(2, count!!.getCountForStatus(NMInboxStatus.STATUS_READ))
        // The expired unread message is counted too.
        assertEquals(4, count.getCountForStatus(NMInboxStatus.STATUS_UNREAD))
        assertEquals(1, count.getCountForStatus(NMInboxStatus.STATUS_DELETED))
        assertEquals(7, count.getCountForStatus(NMInboxStatus.STATUS_ALL))
    }
}
