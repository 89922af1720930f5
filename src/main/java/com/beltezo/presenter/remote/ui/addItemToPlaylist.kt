package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi

/**
 * Adds [item] to the playlist from [tab]'s section through [api], writes the returned
 * playlist and posts a confirmation message.
 */
internal suspend fun RemoteViewModel.addItemToPlaylist(
    api: PresenterApi,
    tab: LibraryTab,
    item: MediaItem,
) {
    // If the server call throws, neither the playlist nor the message changes.
    val playlist = api.addToPlaylist(tab.serverTab, item)
    replacePlaylist(playlist)
    _messages.value = "Added ${item.name} to the playlist"
}
