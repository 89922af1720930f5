package com.beltezo.presenter.remote.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** The screen's top bar, snackbar host, and scaffold body. */
private class RemoteScreenContent(
    private val stateDelegate: State<RemoteUiState>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val viewModel: RemoteViewModel,
    private val onDisconnect: () -> Unit,
    private val showSettings: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val levelControl: MutableState<LevelControl?>,
    private val showObs: MutableState<Boolean>,
    private val showDisplays: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    /**
     * Top bar gets the dialog flags as MutableState so its menu can open settings, about, level,
     * OBS and display panels directly.
     */
    @Composable
    operator fun invoke() {
        Scaffold(
            topBar = {
                RemoteTopBar(stateDelegate, scope, drawerState, viewModel, onDisconnect, showSettings, showAbout, levelControl, showObs, showDisplays)
            },
            snackbarHost = { RemoteSnackbarHost(snackbar) },
        ) { innerPadding ->
            RemoteContent(innerPadding, viewModel, stateDelegate, levelControl)
        }
    }
}
