/*
 * Forwards a playlist index to the view model's removeFromPlaylist.
 */
package com.beltezo.presenter.remote.ui

internal class RemoveFromPlaylistCallback(
    private val viewModel: RemoteViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.removeFromPlaylist(index)
}
