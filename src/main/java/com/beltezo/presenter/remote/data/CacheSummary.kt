/*
 * Holds a serializable summary of one cache entry and the server it came from.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class CacheSummary(
    val key: String,
    val serverUrl: String,
    val serverName: String,
    val machineName: String?,
    val updatedAt: Long,
    val playlistChangedOffline: Boolean
) {
    /**
     * Prefers machineName and falls back to serverName only when machineName is null.
     */
    val sourceName: String
        get() = machineName ?: serverName
}
