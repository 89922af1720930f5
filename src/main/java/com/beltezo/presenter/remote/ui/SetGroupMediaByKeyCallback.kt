/*
 * Forwards the by-key flag to the view model's setGroupMediaByKey.
 */
package com.beltezo.presenter.remote.ui

internal class SetGroupMediaByKeyCallback(
    private val viewModel: RemoteViewModel,
) : (Boolean) -> Unit {
    override fun invoke(byKey: Boolean) = viewModel.setGroupMediaByKey(byKey)
}
