package com.beltezo.presenter.remote.ui

/** Plays the slide at [index]. */
internal class PlaySlideAction(
    private val viewModel: RemoteViewModel,
    private val index: Int,
) : () -> Unit {
    /**
     * The index is fixed at construction, not read when invoked.
     */
    override fun invoke() {
        viewModel.playSlide(index)
    }
}
