/*
 * Delivers network request results to the current callback off the caller's thread, through a
 * bounded single-thread executor. executeCallback queues each result. The worker reads the
 * callback only when the task runs, so setting or clearing it also affects results already queued.
 * When the queue is full, the rejection handler evicts the oldest pending result, counts it, and
 * reports drops through warn.
 */
package com.obsalio.core.network

import com.obsalio.ObsalioNetworkRequestResult
import com.obsalio.callbacks.ObsalioNetworkRequestCallback
import com.obsalio.core.NMSDKModule
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the developer-supplied network request callback and delivers results to it
 * on a dedicated single-thread executor.
 */
internal class NetworkRequestCallbackProvider(
    deliveryExecutor: Executor? = null,
    private val onCallbackError: (Exception) -> Unit = { NMSDKModule.logger.e(it, "Network request callback threw") },
    private val warn: (String) -> Unit = { NMSDKModule.logger.e(it) }
) {

    @Volatile
    var callback: ObsalioNetworkRequestCallback? = null

    val hasCallback: Boolean get() = callback != null

    private val dropped = AtomicLong()

    private val deliveryExecutor: Executor =
        deliveryExecutor ?: createDeliveryExecutor(MAX_PENDING, ::onResultDropped)

    private fun onResultDropped() {
        val total = dropped.incrementAndGet()
        // Warns on the first drop and then on every hundredth, for example at totals 1, 100 and
        // 200.
        if (total == 1L || total % LOG_EVERY == 0L) {
            warn("Network request callback is too slow, $total result(s) dropped so far.")
        }
    }

    fun executeCallback(result: ObsalioNetworkRequestResult) {
        deliveryExecutor.execute {
            // Results that run while no callback is set are discarded, not held back.
            val currentCallback = callback ?: return@execute
            try {
                currentCallback.onResult(result)
            } catch (exception: Exception) {
                // A throwing callback is reported and does not stop the worker from delivering
                // later results.
                onCallbackError(exception)
            }
        }
    }

    companion object {
        const val THREAD_NAME = "obsalio-network-request-callback"
        const val MAX_PENDING = 1000
        private const val KEEP_ALIVE_SECONDS = 30L
        private const val LOG_EVERY = 100L

        /** When the queue is full, the oldest pending result is dropped to make room. */
        fun createDeliveryExecutor(maxPending: Int = MAX_PENDING, onDiscard: () -> Unit): Executor =
            ThreadPoolExecutor(
                1,
                1,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                LinkedBlockingQueue(maxPending),
                ThreadFactory { runnable -> Thread(runnable, THREAD_NAME).apply { isDaemon = true } },
                RejectedExecutionHandler { runnable, executor ->
                    if (!executor.isShutdown) {
                        // Re-submitting normally succeeds because the poll freed a slot. If
                        // another submitter takes that slot first, this handler runs again. After
                        // shutdown, the result is dropped without being counted.
                        if (executor.queue.poll() != null) onDiscard()
                        executor.execute(runnable)
                    }
                }
            ).apply { allowCoreThreadTimeOut(true) }
    }
}
