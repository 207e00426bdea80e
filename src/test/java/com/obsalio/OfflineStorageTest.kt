/*
 * Checks that an event sent while the backend is down is kept in the Room database and goes out
 * once a new NetworkManager is built. The test reads the stored rows through the DAO on a worker
 * thread and waits for the failed send to settle. It then brings the backend back, builds a
 * NetworkManager, and expects the event at the backend and the row gone.
 */
package com.obsalio

import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.backend
import com.obsalio.core.NMSDKModule
import com.obsalio.core.network.NetworkManager
import com.obsalio.core.storage.NMRoom
import com.obsalio.events.ObsalioEventGeneric
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

/**
 * A class of its own: it plays a restart of the SDK, which leaves the first NetworkManager waiting
 * for its retry timer.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineStorageTest {

    @Test
    fun eventMadeOfflineIsKeptInRoomAndSentWhenTheSdkStartsAgain() {
        SdkTestSupport.initWithSession()
        backend.setDown(true)
        Obsalio.sendEvent(ObsalioEventGeneric("offline", mapOf("k" to "v")))

        // This is the database the SDK's requests are stored in, opened through the context that
        // the shared init set.
        val dao = NMRoom.getDatabase(NMMainModule.context).obsalioRoomDao()
        // Room refuses the main thread.
        val worker = Executors.newSingleThreadExecutor()
        // Each call blocks the test thread on a fresh query run by the worker, so every await
        // below sees the rows as they are now.
        val stored = { worker.submit<List<NMRoom.Request>> { dao.getAllRequests(Long.MAX_VALUE) }.get() }
        SdkTestSupport.await("the event stored") { stored().isNotEmpty() }
        // No request in flight means the send against the downed backend has returned before the
        // backend comes up again.
        SdkTestSupport.await("the send to fail") { NMSDKModule.networkManager.ongoingRequestCount.get() == 0 }

        // The next start of the SDK restores the stored request and sends it.
        backend.setDown(false)
        // Built only for what its construction does: it restores the stored request and sends it.
        // The instance itself is not kept.
        NetworkManager()
        awaitEvents("offline")
        // single() also fails if the event reached the backend twice.
        assertEquals("v", backend.events("offline").single().getAsJsonObject("attr").get("k").asString)
        SdkTestSupport.await("the stored row removed") { stored().isEmpty() }
    }
}
