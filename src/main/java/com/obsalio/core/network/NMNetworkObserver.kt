/*
 * Tracks whether any network with internet capability is available and publishes the answer as a
 * StateFlow. registerNetworkCallback registers a ConnectivityManager callback that adds or removes
 * networks from a shared list and recomputes the flag from that list on every change.
 */
package com.obsalio.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.obsalio.core.NMSDKModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NMNetworkObserver(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val activeNetworks = mutableListOf<Network>()
    /**
     * Null means no callback has fired yet, which is distinct from false (no networks).
     */
    private val _isConnected = MutableStateFlow<Boolean?>(null)

    fun registerNetworkCallback(): StateFlow<Boolean?> {
        val networkRequestBuilder =
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivityManager.registerNetworkCallback(
            networkRequestBuilder.build(),
            object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    activeNetworks.add(network)
                    _isConnected.value = activeNetworks.isNotEmpty()
                    NMSDKModule.logger.i("Active network count: ${activeNetworks.size}")
                }

                override fun onLost(network: Network) {
                    activeNetworks.remove(network)
                    // The flag is recomputed from the list, so losing one of two networks leaves
                    // it true.
                    _isConnected.value = activeNetworks.isNotEmpty()
                    NMSDKModule.logger.i("Active network count: ${activeNetworks.size}")
                }
            }
        )

        return _isConnected
    }
}
