package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibrarySnapshot(
    val serverUrl: String,
    val serverName: String,
    val machineName: String? = null,
    val updatedAt: Long,
    val playlist: List<PlaylistEntry> = emptyList(),
    val songs: List<MediaItem> = emptyList(),
    val media: List<MediaItem> = emptyList(),
    val audio: List<MediaItem> = emptyList(),
    /** Server-agreed playlist, compared with [playlist] to detect offline changes. */
    val agreedPlaylist: List<String>? = null,
    /** Server song keys, used to find songs not on the server. */
    val serverSongKeys: Set<String>? = null,
    val bibles: List<BibleIndex> = emptyList(),
    /** Legacy flag, serialized under the name "playlistChangedOffline". */
    @SerialName("playlistChangedOffline") val legacyChangedOffline: Boolean = false
) {
    /**
     * Derived from the lists on each read; the stored legacy flag does not feed it.
     */
    val playlistChangedOffline: Boolean get() = LibrarySync.hasUnsyncedChanges(playlist, agreedPlaylist)

    /** Display name: the machine name when known, else the server name. */
    val sourceName: String get() = machineName ?: serverName

    /** Cache key built from the machine name and the server URL. */
    val key: String get() = machineKey(machineName, serverUrl)

    /**
     * With both machine names known, only they count, compared case-insensitively, so a changed
     * URL still matches; otherwise URLs must match exactly.
     */
    fun isFrom(url: String, machine: String?): Boolean = when {
        machineName != null && machine != null -> machineName.equals(machine, ignoreCase = true)
        else -> serverUrl == url
    }

    /** Songs we hold that the server doesn't; empty when serverSongKeys is unknown. */
    fun songsMissingOnServer(): List<MediaItem> {
        // Unknown keys report nothing missing rather than every song.
        val live = serverSongKeys ?: return emptyList()
        return songs.filter { songKey(it) !in live }
    }

    /**
     * Playlist entries are unwrapped so every tab holds plain items.
     */
    fun lists(): Map<LibraryTab, List<MediaItem>> = mapOf(
        LibraryTab.Playlist to playlist.map { it.item },
        LibraryTab.Songs to songs,
        LibraryTab.Media to media,
        LibraryTab.Audio to audio
    )
}
