/*
 * Exposes the view model's stop call as a no-argument callback.
 */
package com.beltezo.presenter.remote.ui

internal class StopRemoteViewModel(
    private val viewModel: RemoteViewModel
) : () -> Unit {
    override fun invoke() = viewModel.stop()
}
