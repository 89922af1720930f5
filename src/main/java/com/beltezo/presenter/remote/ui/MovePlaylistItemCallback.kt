/*
 * Forwards a playlist move, from one index to another, to the view model.
 */
package com.beltezo.presenter.remote.ui

internal class MovePlaylistItemCallback(
    private val viewModel: RemoteViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) = viewModel.movePlaylistItem(from, to)
}
