/*
 * Adapts a coroutine Continuation into two listener methods so remote config results reach
 * callback-style code. Its context is Dispatchers.Main, so the result is delivered through the
 * main dispatcher, and resumeWith sends a success or a failure to the matching method.
 */
package com.obsalio.callbacks

import com.obsalio.RemoteConfigEntry
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

abstract class NMRemoteConfigCallback : Continuation<HashMap<String, RemoteConfigEntry>?> {

    override val context: CoroutineContext
        get() = Dispatchers.Main

    override fun resumeWith(result: Result<HashMap<String, RemoteConfigEntry>?>) {
        if (result.isSuccess) {
            // A successful result may itself be null and is passed on unchanged.
            onRemoteConfigFetched(result.getOrNull())
        } else {
            // Only the exception's toString() reaches the listener, not the exception itself.
            onRemoteConfigError(result.exceptionOrNull().toString())
        }
    }

    abstract fun onRemoteConfigFetched(data: HashMap<String, RemoteConfigEntry>?)

    abstract fun onRemoteConfigError(msg: String)
}
