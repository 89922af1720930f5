package com.beltezo.presenter.remote.ui

/**
 * Same behaviour as StopRemoteViewModel: each invocation calls viewModel.stop().
 */
internal class StopRemoteViewModel2(
    private val viewModel: RemoteViewModel
) : () -> Unit {
    override fun invoke() = viewModel.stop()
}
