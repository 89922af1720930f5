package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi

/**
 * Adds a Bible passage [item] to the playlist through [api], reports whether the server
 * found [reference] in [bible], and writes the returned playlist.
 */
internal suspend fun RemoteViewModel.addBiblePassageToPlaylist(
    api: PresenterApi,
    item: MediaItem,
    reference: String,
    bible: BibleIndex,
) {
    val playlist = api.addToPlaylist(RemoteViewModel.BIBLES_TAB, item)
    // The server returns the playlist either way, so the passage counts as added only if an
    // entry's identity key matches, ignoring case.
    val added = playlist.any { it.identityKey.equals(item.identityKey, true) }
    if (added) {
        _messages.value = "Added $reference to the playlist"
        replacePlaylist(playlist)
    } else {
        _messages.value = "${_state.value.serverName} could not find $reference in ${bible.name}"
        replacePlaylist(playlist)
    }
}
