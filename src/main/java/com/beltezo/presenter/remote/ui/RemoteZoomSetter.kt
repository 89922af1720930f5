/*
 * Turns the view model's zoom setter into a plain (Float) -> Unit callback, passing each value
 * straight through.
 */
package com.beltezo.presenter.remote.ui

class RemoteZoomSetter(private val viewModel: RemoteViewModel) : (Float) -> Unit {
    override fun invoke(zoom: Float) {
        viewModel.setZoom(zoom)
    }
}
