package com.beltezo.presenter.remote.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.LinkedHashSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide network selection.
 *
 * Requests WiFi or Ethernet networks, without requiring internet access, and
 * binds all of the process's traffic to the most recently arrived one, so
 * LAN connections go out on the local network.
 */
object LanNetwork {

    private const val TAG = "LanNetwork"

    private var started = false
    private val _current = MutableStateFlow<Network?>(null)

    /** The network the app's traffic is bound to; null = none, connect on the default. */
    val current: StateFlow<Network?> = _current.asStateFlow()

    private val _available = MutableStateFlow(false)

    /** Whether the app's traffic is currently bound to a network. */
    val available: Flow<Boolean> = _available.asStateFlow()

    /** Matching networks, in the order they arrived. */
    private val networks = LinkedHashSet<Network>()

    /**
     * Synchronous read for callers outside coroutines.
     */
    val isAvailable: Boolean get() = _available.value

    /**
     * Start tracking. Cheap to call again: the callback is registered once per
     * process.
     */
    fun start(context: Context) {
        // Check and set under one lock, so concurrent first calls register the callback only once.
        synchronized(this) {
            if (started) return
            started = true
        }
        val connectivity = context.applicationContext
            .getSystemService(ConnectivityManager::class.java)!!
        // WiFi or Ethernet; internet access is not required.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // requestNetwork asks the system to bring up a matching network and keep it, not just
        // report one.
        connectivity.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Callbacks arrive on a ConnectivityManager thread, so the set is guarded by its
                // own lock.
                synchronized(networks) { networks.add(network) }
                bind(connectivity)
            }

            override fun onLost(network: Network) {
                synchronized(networks) { networks.remove(network) }
                bind(connectivity)
            }
        })
    }

    /** Overwrite the availability signal directly, skipping the ConnectivityManager plumbing. For unit tests only. */
    internal fun setAvailableForTests(available: Boolean) {
        _available.value = available
    }

    private fun bind(connectivity: ConnectivityManager) {
        // The latest arrival wins; when it is lost, the next most recent one still present takes
        // over.
        val best = synchronized(networks) { networks.lastOrNull() }
        // An unchanged choice skips rebinding and keeps pooled connections.
        if (best == _current.value) return
        // Unbinds (null) when no matching network remains, so traffic falls
        // back to the default network.
        connectivity.bindProcessToNetwork(best)
        // Drop pooled connections opened on the previous network.
        PresenterApi.sharedClient.connectionPool.evictAll()
        // Published only after binding and eviction, so observers see a network that traffic
        // already uses.
        _current.value = best
        _available.value = best != null
        Log.i(TAG, "App traffic bound to ${best ?: "no network"} " +
            "(process network: ${connectivity.boundNetworkForProcess})")
    }
}
