package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Main body: a loading indicator, a message when offline with no saved library,
 * or the current item's slides with a standalone/offline notice, plus the
 * volume and zoom overlays.
 */
@Composable
private fun RemoteScreenContent(
    padding: PaddingValues,
    viewModel: RemoteViewModel,
    state: State<RemoteUiState>,
    levelControl: MutableState<LevelControl?>,
) {
    // Overlays are drawn after the body in this Box, so they sit on top of it.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        when {
            // The spinner shows only while there are no lists, so a reload with a saved library
            // keeps showing the old content.
            state.value.loading && state.value.lists.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            // Comes after the loading check, so offline with an empty library still shows the
            // spinner while loading.
            !state.value.online && state.value.lists.isEmpty() ->
                Text(
                    "Not connected, and there is no saved library yet. " +
                            "Connect to a Worship Presenter once to save its songs and media for offline use.",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    textAlign = TextAlign.Center
                )
            state.value.current == null ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when {
                        state.value.standalone -> StandaloneNotice(state.value)
                        !state.value.online -> OfflineNotice(state.value)
                    }
                    Banner()
                }
            else ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when {
                        // Only one notice is shown, and standalone wins over offline.
                        state.value.standalone -> StandaloneNotice(state.value)
                        // Here the offline notice follows the current item's preview flag, not the
                        // online flag.
                        state.value.current!!.preview -> OfflineNotice(state.value)
                    }
                    SlideList(
                        list = state.value.current!!,
                        viewModel = viewModel,
                        viewStamp = state.value.viewStamp,
                        video = state.value.video,
                        cameraFrame = state.value.cameraFrame,
                        cameraHidden = state.value.cameraHidden,
                        projecting = state.value.projecting
                    )
                }
        }

        // Level overlays, shown only while online.
        val activeControl = levelControl.value?.takeIf { state.value.online }
        // Going offline hides the overlay but leaves levelControl set, so it reappears on
        // reconnect.
        when (activeControl) {
            LevelControl.Volume -> {
                val video = state.value.current?.takeIf { it.canSetVolume }
                // If the current item can't set volume, nothing is drawn and the selection stays
                // set.
                if (video != null) LevelOverlay(
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    title = "Volume",
                    value = state.value.volume,
                    range = 0f..100f,
                    step = 1f,
                    format = { "${it.toInt()}%" },
                    onValueChange = { viewModel.setVolume(it) },
                    onClose = { levelControl.value = null }
                )
            }
            LevelControl.Zoom -> {
                // Zoom runs 1 to 3 in 0.05 steps. 1.5 shows as "1.50×" in the default locale.
                val camera = state.value.current?.takeIf { it.canZoom }
                if (camera != null) LevelOverlay(
                    icon = Icons.Default.ZoomIn,
                    title = "Camera zoom",
                    value = state.value.zoom,
                    range = 1f..3f,
                    step = 0.05f,
                    format = { String.format("%.2f×", it) },
                    onValueChange = { viewModel.setZoom(it) },
                    onClose = { levelControl.value = null }
                )
            }
            // Covers both no selection and being offline.
            null -> {}
        }
    }
}
