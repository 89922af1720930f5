package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** The stored library state. */
@Serializable
data class StoredLibrary(
    val songs: List<MediaItem> = emptyList(),
    val playlist: List<PlaylistEntry>? = null,
    val current: String? = null,
    val machines: Map<String, MachineLibrary> = emptyMap(),
    val songEdits: List<SongEdit> = emptyList(),
    val nextEditId: Long = 1L,
)
