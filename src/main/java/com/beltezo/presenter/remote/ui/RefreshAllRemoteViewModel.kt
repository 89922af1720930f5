/*
 * Adapts the view model's refreshAll into a no-argument callback.
 */
package com.beltezo.presenter.remote.ui

internal class RefreshAllRemoteViewModel(
    private val viewModel: RemoteViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshAll()
}
