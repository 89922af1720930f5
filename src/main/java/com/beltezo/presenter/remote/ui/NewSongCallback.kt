/*
 * Wraps the view model's newSong call as a no-argument function.
 */
package com.beltezo.presenter.remote.ui

internal class NewSongCallback(
    private val viewModel: RemoteViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.newSong()
}
