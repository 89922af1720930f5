/*
 * Turns the view model's volume setter into a plain (Float) -> Unit callback, passing each value
 * straight through.
 */
package com.beltezo.presenter.remote.ui

class RemoteVolumeSetter(private val viewModel: RemoteViewModel) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        viewModel.setVolume(volume)
    }
}
