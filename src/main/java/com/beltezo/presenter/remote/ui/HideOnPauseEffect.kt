package com.beltezo.presenter.remote.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Tells the viewmodel the screen is no longer visible on pause or dispose. */
internal class HideOnPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: RemoteViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and disposal, so the viewmodel sees the screen hidden in either case.
     */
    override fun runPauseOrOnDisposeEffect() {
        viewModel.setVisible(false)
    }
}
