/*
 * Resets the given zoom state each time it is invoked.
 */
package com.beltezo.presenter.remote.ui

private class ZoomStateReset(private val zoomState: ZoomState) : () -> Unit {
    override fun invoke() {
        zoomState.reset()
    }
}
