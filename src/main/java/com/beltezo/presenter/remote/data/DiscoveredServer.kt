package com.beltezo.presenter.remote.data

/**
 * A server found on the local network, identified by host address and port.
 */
data class DiscoveredServer(
    val name: String,
    /** The server machine's own hostname, if known. */
    val machineName: String?,
    val address: String,
    val port: Int,
    /** The base URL the server itself advertised, if any. */
    val announcedUrl: String?,
) {
    /** Composed from [address] and [port]; always slash-terminated. */
    val baseUrl: String get() = "http://$address:$port/"
}
