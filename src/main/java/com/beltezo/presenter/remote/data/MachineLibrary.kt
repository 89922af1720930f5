package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * serverUrl, serverName and updatedAt have no defaults, so stored data must contain them; every
 * other field falls back to its default when absent.
 */
@Serializable
data class MachineLibrary(
    val serverUrl: String,
    val serverName: String,
    val machineName: String? = null,
    val updatedAt: Long,
    val playlist: List<PlaylistEntry> = emptyList(),
    val media: List<MediaItem> = emptyList(),
    val audio: List<MediaItem> = emptyList(),
    // Server playlist that both sides last agreed on. Null when none has been recorded.
    val agreedPlaylist: List<String>? = null,
    // Song keys known to exist on the server, including songs not in the playlist.
    val serverSongKeys: Set<String>? = null,
    val bibles: List<BibleIndex> = emptyList(),
    // Old field, still read and written under its former serial name.
    @SerialName("playlistChangedOffline") val legacyChangedOffline: Boolean = false,
) {
    // Migrate a library saved by an older build: with no agreed playlist and no offline change
    // flag, seed the agreed playlist from the cached playlist; otherwise clear the legacy flag.
    fun upgraded(): MachineLibrary = if (agreedPlaylist == null && !legacyChangedOffline) {
        // Only reached when the legacy flag is false, so the cached playlist counts as agreed with
        // the server.
        copy(agreedPlaylist = LibrarySync.keys(playlist))
    } else {
        // When the flag was set and no agreed playlist exists, agreedPlaylist stays null; only the
        // flag is cleared.
        copy(legacyChangedOffline = false)
    }
}
