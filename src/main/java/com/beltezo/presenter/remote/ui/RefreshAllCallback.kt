/*
 * Wraps the view model's refreshAll call as a no-argument function.
 */
package com.beltezo.presenter.remote.ui

internal class RefreshAllCallback(
    private val viewModel: RemoteViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshAll()
}
