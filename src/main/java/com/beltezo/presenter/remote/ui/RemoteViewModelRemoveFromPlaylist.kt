/*
 * Asks the server to remove the entry at an index and replaces the local playlist with the list it
 * sends back.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun RemoteViewModel.removeFromPlaylist(
    api: PresenterApi,
    index: Int,
    entry: PlaylistEntry
) {
    val playlist = api.removeFromPlaylist(index, entry.item)
    replacePlaylist(playlist)
}
