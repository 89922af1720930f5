package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** A queued [item] and the server tab it belongs to; defaults to the playlist tab. */
@Serializable
data class PlaylistEntry(val item: MediaItem, val sourceTab: String = LibraryTab.Playlist.serverTab)
