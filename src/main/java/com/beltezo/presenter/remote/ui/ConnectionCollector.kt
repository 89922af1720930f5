package com.beltezo.presenter.remote.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Tracks Wi-Fi changes: drops the connection when Wi-Fi goes away and wakes the reconnect loop when it returns. */
@Suppress("DEPRECATION")
internal class ConnectionCollector(private val model: RemoteViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        model._state.update { it.copy(lanAvailable = connected) }
        // Only an online session is torn down; a Wi-Fi drop while already offline just records the
        // flag.
        if (!connected && model._state.value.online) model.onConnectionLost("Wi-Fi disconnected")
        else if (connected) model.wake.trySend(Unit)
    }
}
