/*
 * Shows a video's position on a slider between elapsed and total times. VideoControlsItem passes
 * the position and the viewmodel's seekVideo to VideoControls. During a drag, local state
 * overrides the reported position. On release, the dragged value is sent to seekVideo once and
 * then cleared.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.VideoPosition

internal class VideoControlsItem(
    private val video: VideoPosition,
    private val viewModel: RemoteViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        VideoControls(video, onSeek = remember(viewModel) { viewModel::seekVideo })
    }
}

/** The video's position on a slider between the elapsed and total times; letting go seeks there. */
@Composable
private fun VideoControls(video: VideoPosition, onSeek: (Float) -> Unit) {
    // Null unless dragging, so incoming positions move the thumb only when the user is not holding
    // it.
    var dragged by remember { mutableStateOf<Float?>(null) }
    val position = dragged ?: video.position.toFloat()
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(clock(position.toDouble()))
        // The range is at least 0..1, so a zero duration still yields a valid range.
        Slider(
            value = position,
            onValueChange = { dragged = it },
            onValueChangeFinished = { dragged?.let(onSeek); dragged = null },
            valueRange = 0f..maxOf(video.duration.toFloat(), 1f),
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        Text(clock(video.duration))
    }
}

/**
 * Truncates to whole seconds without wrapping into hours, so 125.7 gives "2:05" and 3725 gives
 * "62:05".
 */
private fun clock(seconds: Double) = "%d:%02d".format(seconds.toInt() / 60, seconds.toInt() % 60)
