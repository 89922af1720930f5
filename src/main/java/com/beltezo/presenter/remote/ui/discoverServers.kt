package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.Discovery

/** Scans the network for presenter servers for the given time. */
internal suspend fun discoverServers(timeoutMillis: Long): List<DiscoveredServer> =
    Discovery.discover(timeoutMillis)
