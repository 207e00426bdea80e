package com.obsalio.core.network

import android.content.Context
import com.obsalio.NMMainModule
import com.obsalio.ObsalioError
import com.obsalio.ObsalioNetworkRequestResult
import com.obsalio.ObsalioNetworkRequestType
import com.obsalio.RequestAppConfig
import com.obsalio.RequestPushReceiveEvent
import com.obsalio.RequestUserIdentify
import com.obsalio.core.NMSDKModule
import com.obsalio.core.SDKState
import com.obsalio.core.session.RequestSessionInit
import com.obsalio.core.storage.RoomPersistenceAdapter
import com.obsalio.location.RequestGeofenceEvent
import com.obsalio.push.RequestPushDismissEvent
import com.obsalio.user.ResponseUserIdentify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.zip
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

/**
 * NetworkManager is responsible for sending and retrying network requests in a sequential way.
 *
 * It provides:
 * - Queue-based request handling with priority support
 * - Retry scheduling with a growing interval
 * - Persistent storage for storable requests
 * - Network connectivity monitoring
 */
class NetworkManager {

    companion object {
        private const val ONE_MINUTE_IN_SECONDS = 60L
        private const val DB_RETRY_TIMER_MULTIPLIER = 3
        private const val DB_RETRY_TIMER_LIMIT_IN_MINUTES = 81
        private const val QUEUE_MAX_EVENT_LIMIT = 1000
    }

    private val context: Context = NMMainModule.context
    private val persistenceAdapter: RoomPersistenceAdapter = NMSDKModule.roomPersistenceAdapter
    private val requestService: RequestService = NetworkFactory.getApiService()
    private val stateManager = NMSDKModule.stateManager
    private val logger = NMSDKModule.logger

    private val requestsThatCanBeSendWithoutSessionId: List<KClass<out RequestBase>> = listOf(
        RequestGeofenceEvent::class,
        RequestPushReceiveEvent::class,
        RequestPushDismissEvent::class,
        RequestAppConfig::class

    )

    internal val canSendRequest: MutableStateFlow<Boolean> = MutableStateFlow(true)
    internal val ongoingRequestCount = AtomicInteger(0)

    private val queue = PriorityBlockingQueue<RequestBase>()

    private val drainCallbackLock = Any()
    private var drainedCallback: (() -> Unit)? = null

    private var scheduler: ScheduledExecutorService? = null
    private var schedulerTimeIntervalMultiplier: Int = 1
    private val schedulerLock = Any()
    private val runnable = Runnable { canSendRequest.value = true }

    private fun getNetworkRequestCallbackProvider(): NetworkRequestCallbackProvider =
        NMSDKModule.networkRequestCallbackProvider

    init {
        queueDatabaseRequestsIfAnyExists()
        CoroutineScope(Dispatchers.Default).launch {
            // Pairs each observed value with the next one. Only a false-to-true change of
            // canSendRequest ends the retry timer and restarts the queue, so repeated true values
            // never trigger a send.
            canSendRequest.zip(canSendRequest.drop(1)) { current, next ->
                Pair(
                    current,
                    next
                )
            }
                .catch {}
                .collect { pair ->
                    if (!pair.first && pair.second) {
                        stopRequestRetryProcessScheduler()
                        sendRequestFromQueue()
                    }
                }
        }


        CoroutineScope(Dispatchers.Default).launch {
            val networkObserver =
                NMNetworkObserver(context)

            // Connectivity drives canSendRequest, so regaining the network restarts the queue
            // through the collector above.
            networkObserver.registerNetworkCallback().collect { isConnected ->
                if (isConnected == true) canSendRequest.value = true else if (isConnected == false) canSendRequest.value = false
            }
        }
    }


    // region Drain detection

    private fun isPipelineDrained(): Boolean {
        return queue.isEmpty() && ongoingRequestCount.get() == 0
    }

    private fun checkDrained() {
        val callback: (() -> Unit)?
        synchronized(drainCallbackLock) {
            if (isPipelineDrained()) {
                callback = drainedCallback
                drainedCallback = null
            } else {
                callback = null
            }
        }
        // Invoke outside the lock
        callback?.invoke()
    }

    // endregion

    // region Enqueue / Send

    /**
     * Enqueues a request to the sequential queue.
     *
     * @param request The request to enqueue
     * @param isRestoredFromDB Whether the request was restored from database
     */
    private fun enqueueRequest(
        request: RequestBase,
        isRestoredFromDB: Boolean
    ) {
        applyIdentifiersIfNeeded(request)
        // The cap drops only priority-0 requests, and only once size exceeds 1000, so the queue
        // can grow to 1001 before they are refused. Requests with any other priority are always
        // accepted.
        if (queue.size > QUEUE_MAX_EVENT_LIMIT) {
            if (request.priority == RequestBase.PRIORITY_NORMAL) {
                logger.d("queue event limit was reached skip enqueue.")
                return
            }
        }

        logger.d("enqueue request ${request::class.simpleName}")

        // The emptiness check and the offer are one step, so that of two requests enqueued at
        // once exactly one starts the queue.
        val wasEmpty: Boolean
        val offered: Boolean
        synchronized(queue) {
            wasEmpty = queue.isEmpty()
            offered = queue.offer(request)
        }
        if (offered) {
            if (request.isStorable && !isRestoredFromDB) {
                saveRequestToDatabase(request)
            }

            // An empty queue before this offer means nothing else will pick the request up.
            // Otherwise the deliverResponse chain reaches it after the requests ahead of it.
            if (wasEmpty) {
                sendRequestFromQueue()
            }
        }
    }

    /**
     * Applies identifiers from StateManager if not already set.
     *
     * @param request The request to update with identifiers
     */
    private fun applyIdentifiersIfNeeded(request: RequestBase) {
        if (request.identifiers == null) {
            request.identifiers = stateManager.getIdentifiers()
        }
    }

    /**
     * Sends the next request from the queue.
     */
    // Synchronized: the check of the ongoing count and the start that raises it are one step.
    @Synchronized
    internal fun sendRequestFromQueue() {
        // Without an API key or while ON_HOLD, queued requests simply wait. Nothing reports an
        // error for them.
        if (stateManager.getApiKey().isNullOrEmpty()) {
            return
        }

        if (stateManager.getSdkState() == SDKState.ON_HOLD) {
            return
        }

        // Peek, not poll: the head stays queued while in flight and is removed only by
        // onQueueRequestCompleted. A retry therefore resends the same head.
        val request = queue.peek()
        if (request == null) {
            return
        }

        val isSessionIdExist = !stateManager.getIdentifiers().getSessionId().isNullOrEmpty()
        val doesRequestRequireSessionId = doesRequestRequireSessionId(request)

        // An ongoing count of zero keeps sending sequential. Direct sendRequest calls also raise
        // the count, so they hold back the queue until they finish.
        if (canSendRequest.value &&
            (isSessionIdExist || !doesRequestRequireSessionId) &&
            ongoingRequestCount.get() == 0
        ) {
            startRequest(request, null)
        }
    }

    /**
     * Determines if a request requires a session ID to be sent.
     */
    private fun doesRequestRequireSessionId(request: RequestBase): Boolean {
        // True when no listed class matches. isInstance also matches subclasses of the listed
        // classes.
        return requestsThatCanBeSendWithoutSessionId.none { kClass ->
            kClass.isInstance(request)
        }
    }

    // endregion

    // region Database operations

    private fun removeRequestFromDatabase(request: RequestBase) {
        persistenceAdapter.removeObject(request)
    }

    // endregion

    // region Start request

    private fun startRequest(
        request: RequestBase,
        callback: ResponseCallback?
    ) {
        // Raised before the try so every path through completeAttempt, including the exception
        // path, decrements it exactly once.
        ongoingRequestCount.incrementAndGet()
        // Guards this attempt only, so a late second callback or the exception path cannot
        // complete it twice.
        val completed = AtomicBoolean(false)

        try {
            // Fill in the session ID if the request has none
            if (request.identifiers?.getSessionId().isNullOrEmpty()) {
                request.identifiers?.setSessionId(stateManager.getIdentifiers().getSessionId())
            }

            // Get base URL
            val baseUrl = stateManager.getBaseUrl()

            // Send request
            val call = requestService.sendRequest(
                baseUrl + request.apiVersionPathForBaseUrl(baseUrl) + request.path(),
                stateManager.getHeadersMap(),
                request
            )

            call.enqueue(object : NMRetrofitCallback<ResponseBody>(request) {
                override fun handleResponseData(data: ResponseBase) {
                    completeAttempt(
                        request = request,
                        callback = callback,
                        completed = completed,
                        proceed = { cb ->
                            // The head leaves the queue before the count drops, so no other
                            // thread sees nothing in flight with this request still at the head.
                            if (callback == null) {
                                onQueueRequestCompleted(request)
                            }
                            ongoingRequestCount.decrementAndGet()
                            checkDrained()
                            deliverResponse(request, data, null, cb)
                        }
                    )
                }

                override fun handleError(obsalioError: ObsalioError, httpStatusCode: Int?) {
                    // Keep the request on the queue (and retry later) when:
                    //  - the error is not a request serialization error, and
                    //  - the response is HTTP 5xx or there is no HTTP status (network failure)
                    val shouldRetry =
                        obsalioError.errorCode != ObsalioError.ERROR_REQUEST_SERIALIZATION &&
                                (httpStatusCode == null || httpStatusCode in 500..599)
                    completeAttempt(
                        request = request,
                        callback = callback,
                        completed = completed,
                        error = obsalioError,
                        httpStatusCode = httpStatusCode,
                        willRetry = { if (callback == null) shouldRetry else request.requeueOnFailure },
                        proceed = { cb ->
                            if (callback == null || request is RequestSessionInit) {
                                // Direct session-init failures also pause the whole queue. The
                                // timer later resends the queue head, not this direct request.
                                if (shouldRetry) {
                                    // Set to false before scheduling, so the timer or a reconnect
                                    // setting it back to true is the false-to-true change the
                                    // collector needs.
                                    canSendRequest.value = false
                                    scheduleRequestRetryProcess()
                                } else {
                                    onQueueRequestCompleted(request)
                                }
                            }
                            ongoingRequestCount.decrementAndGet()
                            checkDrained()
                            deliverResponse(request, null, obsalioError, cb)
                        }
                    )
                }
            })
        } catch (e: Exception) {
            // Failing to build or enqueue the call counts as permanent: the request leaves the
            // queue and is not retried.
            logger.e(e.message)
            val error = ObsalioError.generalInstance(e)
            completeAttempt(
                request = request,
                callback = callback,
                completed = completed,
                error = error,
                proceed = { cb ->
                    if (callback == null) {
                        onQueueRequestCompleted(request)
                    }
                    ongoingRequestCount.decrementAndGet()
                    checkDrained()
                    deliverResponse(request, null, error, cb)
                }
            )
        }
    }

    /**
     * Completes a request attempt exactly once and, when a network request callback is registered,
     * reports one result event for it. Without a user [callback] the event is reported before
     * [proceed] runs; with one, it is reported after that callback returns, or after [proceed]
     * returns if the callback was not invoked by then.
     *
     * @param completed Attempt-scoped guard ensuring at most one completion per attempt.
     */
    internal fun completeAttempt(
        request: RequestBase,
        callback: ResponseCallback?,
        completed: AtomicBoolean,
        error: ObsalioError? = null,
        httpStatusCode: Int? = null,
        willRetry: () -> Boolean = { false },
        proceed: (ResponseCallback?) -> Unit
    ) {
        // Only the first completion of this attempt proceeds; later ones are ignored.
        if (!completed.compareAndSet(false, true)) return

        val provider = getNetworkRequestCallbackProvider()
        // With no registered network request callback, the attempt proceeds without any report.
        val type = typeToReport(provider, request) ?: run {
            proceed(callback)
            return
        }
        val reported = AtomicBoolean(false)
        // Shared by the wrapped callback and the finally below. The reported flag lets only the
        // first of them emit.
        val report = { reportAttempt(provider, type, reported, error, httpStatusCode, willRetry) }

        if (callback == null) {
            // No user callback: report, then proceed.
            report()
            proceed(null)
            return
        }

        // User callback present: report after the original callback, and after proceed in any case;
        // the `reported` flag makes it run only once per attempt.
        val wrapped = ResponseCallback { responseBase, obsalioError ->
            try {
                callback.onResponse(responseBase, obsalioError)
            } finally {
                report()
            }
        }
        // The finally reports even when proceed throws or never invokes the wrapped callback.
        try {
            proceed(wrapped)
        } finally {
            report()
        }
    }

    /** Resolves the request type to report, or null when no network request callback is registered. */
    private fun typeToReport(
        provider: NetworkRequestCallbackProvider,
        request: RequestBase
    ): ObsalioNetworkRequestType? {
        try {
            if (!provider.hasCallback) return null
            return request.networkRequestType()
        } catch (e: Exception) {
            // Failures here must never break the network pipeline.
            logger.e(e, "Network request report failed")
            return null
        }
    }

    /** Emits the single result event; the `reported` flag guards against double emission. */
    private fun reportAttempt(
        provider: NetworkRequestCallbackProvider,
        type: ObsalioNetworkRequestType,
        reported: AtomicBoolean,
        error: ObsalioError?,
        httpStatusCode: Int?,
        willRetry: () -> Boolean
    ) {
        try {
            if (reported.compareAndSet(false, true)) {
                // willRetry is only evaluated on the error path; success reports no failure.
                val failure = error?.let {
                    ObsalioNetworkRequestResult.Failure.from(
                        it,
                        httpStatusCode,
                        willRetry()
                    )
                }
                provider.executeCallback(ObsalioNetworkRequestResult(type, failure))
            }
        } catch (e: Exception) {
            // Failures in building/delivering the result must never break the network pipeline.
            logger.e(e, "Network request report failed")
        }
    }

    /**
     * Called when a request completes successfully or fails permanently.
     * Removes the request from the queue and database.
     */
    internal fun onQueueRequestCompleted(request: RequestBase) {
        // Removes by equality from anywhere in the queue. It does nothing for direct requests that
        // were never queued.
        queue.remove(request)
        if (request.isStorable) {
            removeRequestFromDatabase(request)
        }
        // Any completed queued request resets the retry delay to one minute for the next failure.
        synchronized(schedulerLock) { schedulerTimeIntervalMultiplier = 1 }
        checkDrained()
    }

    /**
     * Called after processing (network/callback) completes.
     * Notifies the user callback and/or ObsalioCallbacks, and triggers queue re-evaluation.
     */
    internal fun deliverResponse(
        request: RequestBase,
        response: ResponseBase?,
        error: ObsalioError?,
        callback: ResponseCallback?
    ) {
        try {
            if (callback != null) {
                try {
                    // With a user callback, ObsalioCallbacks hears only about identify responses
                    // and session-init requests. The user callback runs even if that notification
                    // throws.
                    if (response is ResponseUserIdentify || request is RequestSessionInit) {
                        NMSDKModule.obsalioCallbacks.onNetworkResponse(request, response, error)
                    }
                } finally {
                    callback.onResponse(response, error)
                }
            } else {
                NMSDKModule.obsalioCallbacks.onNetworkResponse(request, response, error)
            }
        } finally {
            // In finally so the queue keeps moving even if a callback throws.
            sendRequestFromQueue()
        }
    }

    /**
     * Queues any persisted requests from the database (called during init).
     */
    private fun queueDatabaseRequestsIfAnyExists() {
        persistenceAdapter.fetchObjects { result ->
            result?.forEach { requestBase ->
                if (requestBase is RequestUserIdentify) {
                    // Restored requests get a nonzero priority, so the queue cap never drops them.
                    // Passing true skips saving them again.
                    requestBase.priority = RequestBase.PRIORITY_BLOCK_ALL
                    requestBase.isStorable = true
                    enqueueRequest(requestBase, true)
                } else if (requestBase is RequestBase) {
                    requestBase.priority = RequestBase.PRIORITY_HIGH
                    requestBase.isStorable = true
                    enqueueRequest(requestBase, true)

                }
            }
        }
    }

    // endregion

    // region Retry mechanism

    internal fun scheduleRequestRetryProcess() {
        synchronized(schedulerLock) {
            val currentMultiplier = schedulerTimeIntervalMultiplier
            // Multipliers run 1, 3, 9, 27, 81, giving delays of 60, 180, 540, 1620 and 4860 seconds.
            // At 243 nothing is scheduled, and canSendRequest stays false until the network observer
            // sets it true.
            if (currentMultiplier > DB_RETRY_TIMER_LIMIT_IN_MINUTES) return

            val intervalSeconds = currentMultiplier * ONE_MINUTE_IN_SECONDS
            val current = scheduler
            if (current == null || current.isShutdown) {
                // Grows only when a new scheduler is created. While one is still running, later
                // failures keep its current delay.
                schedulerTimeIntervalMultiplier *= DB_RETRY_TIMER_MULTIPLIER
                val newScheduler = Executors.newSingleThreadScheduledExecutor()

                try {
                    newScheduler.scheduleWithFixedDelay(
                        runnable,
                        intervalSeconds,
                        intervalSeconds,
                        TimeUnit.SECONDS
                    )
                    scheduler = newScheduler
                    logger.d("Schedule timer with %d seconds for retry requests.", intervalSeconds)
                } catch (e: Throwable) {
                    logger.e("Failed to schedule retry process: ${e.message}")
                    // Left null so the next failure tries again, though the multiplier has already
                    // grown.
                    scheduler = null
                }
            }
        }
    }

    internal fun stopRequestRetryProcessScheduler() {
        synchronized(schedulerLock) {
            scheduler?.let {
                // Cancels the periodic task, so the runnable stops resetting canSendRequest after
                // the queue has resumed.
                it.shutdownNow()
                scheduler = null
                logger.d("Stop retry scheduler.")
            }
        }
    }

    // endregion

    // region Public API

    fun notifyWhenDrained(callback: () -> Unit) {
        // Only one callback can wait. A later call replaces an earlier one, and the callback is
        // cleared once invoked.
        val shouldInvokeNow: Boolean
        synchronized(drainCallbackLock) {
            if (isPipelineDrained()) {
                shouldInvokeNow = true
            } else {
                drainedCallback = callback
                shouldInvokeNow = false
            }
        }
        if (shouldInvokeNow) {
            // Invoked outside the lock so user code never runs while drainCallbackLock is held.
            callback()
        }
    }

    fun resumeQueue() {
        synchronized(drainCallbackLock) {
            // Discards any pending drained callback, so it will not fire when the queue empties
            // later.
            drainedCallback = null
        }
        sendRequestFromQueue()
    }

    /**
     * Enqueues a fire-and-forget request. Results are delivered via ObsalioCallbacks.
     */
    fun enqueueRequest(request: RequestBase) {
        enqueueRequest(request, false)
    }

    /**
     * Immediately sends the given request.
     *
     * @param request The request to send
     * @param callback Callback invoked with the result. Can be null.
     */
    fun sendRequest(request: RequestBase, callback: ResponseCallback?) {
        applyIdentifiersIfNeeded(request)

        // Direct sends fail fast through the callback instead of waiting. They check isHolding(),
        // while the queue checks only ON_HOLD.
        if (stateManager.getSdkState().isHolding) {
            callback?.onResponse(null, ObsalioError.sdkOnHoldInstance())
            return
        }
        if (stateManager.getApiKey().isNullOrEmpty()) {
            callback?.onResponse(null, ObsalioError.noApiKeyInstance())
            return
        }

        // Bypasses canSendRequest, the session ID rule and the one-at-a-time check that queued
        // sending applies.
        startRequest(request, callback)
    }

    /**
     * Saves a request to the persistence adapter.
     *
     * @param request The request to save
     */
    fun saveRequestToDatabase(request: RequestBase) {
        persistenceAdapter.saveObject(request)
    }

    // endregion
}
