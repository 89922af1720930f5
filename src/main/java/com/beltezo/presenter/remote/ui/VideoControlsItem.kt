package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beltezo.presenter.remote.data.VideoPosition

private class VideoControlsItem(
    private val video: VideoPosition,
    private val viewModel: RemoteViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on viewModel so VideoControls keeps one seek reference across recompositions.
        VideoControls(video, onSeek = remember(viewModel) { viewModel::seekVideo })
    }
}
