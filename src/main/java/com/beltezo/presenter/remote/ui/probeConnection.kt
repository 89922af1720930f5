package com.beltezo.presenter.remote.ui

/** Drops the connection when the server at [url] can no longer be reached. */
internal suspend fun RemoteViewModel.probeConnection(url: String) {
    // A reachable server leaves the state as it is.
    if(!isReachable(url)) onConnectionLost(null)
}
