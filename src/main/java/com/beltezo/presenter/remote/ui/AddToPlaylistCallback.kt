/*
 * Adapts the view model's addToPlaylist to a two-argument function type, forwarding the tab and
 * item unchanged.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem

internal class AddToPlaylistCallback(
    private val viewModel: RemoteViewModel,
) : (LibraryTab, MediaItem) -> Unit {
    override fun invoke(tab: LibraryTab, item: MediaItem) = viewModel.addToPlaylist(tab, item)
}
