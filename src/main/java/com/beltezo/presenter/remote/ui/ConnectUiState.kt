package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.CacheSummary
import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.RememberedServer

/**
 * Connect-screen state.
 */
data class ConnectUiState(
    val scanning: Boolean = false,
    val servers: List<DiscoveredServer> = emptyList(),
    val scannedOnce: Boolean = false,
    val remembered: List<RememberedServer> = emptyList(),
    val saved: List<CacheSummary> = emptyList(),
    val lanAvailable: Boolean = true,
)
