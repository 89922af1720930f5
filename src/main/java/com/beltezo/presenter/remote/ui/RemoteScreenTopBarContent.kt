/*
 * Builds the remote-control screen's top app bar, whose action icons depend on whether the remote
 * is online. The class takes the UI state, drawer, view model and several shared MutableState
 * flags from its caller. On each recomposition it reads the current state and wires buttons to
 * action objects built around the view model. Offline, the bar shows connection progress or a
 * reconnect button plus projection controls. Online, it shows level-control toggles, the Obs
 * button and a fuller overflow menu. Buttons here only set the passed-in flags, so the caller
 * decides what to show.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every flag it writes belongs to the caller, so a change made here
 * recomposes whatever else reads that flag.
 */
internal class RemoteScreenTopBarContent(
    private val state: State<RemoteUiState>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val viewModel: RemoteViewModel,
    private val onDisconnect: () -> Unit,
    private val showSettings: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val levelControl: MutableState<LevelControl?>,
    private val showObs: MutableState<Boolean>,
    private val showDisplays: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke so an instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { RemoteScreenTitle(state) },
            navigationIcon = {
                RemoteScreenNavigation(scope, drawerState)
            },
            actions = {
                val current = state.value.current
                if (!state.value.online) {
                    // While a connection attempt is under way, a spinner takes the reconnect
                    // button's place. If the remote is neither connecting nor able to reconnect,
                    // nothing is shown in this slot.
                    if (state.value.connection == Connection.Connecting) {
                        // Padding of 12dp on each side of the 24dp spinner gives it a 48dp square.
                        CircularProgressIndicator(
                            modifier = Modifier.padding(12.dp).size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else if (state.value.canReconnect) {
                        // Keying remember on viewModel keeps one action object per view model, so
                        // recompositions reuse it and a new view model gets a fresh one. The other
                        // remember(viewModel) calls below follow the same rule.
                        IconButton(
                            onClick = remember (viewModel) { ReconnectAction(viewModel) },
                            content = { ReconnectIcon() },
                        )
                    }
                    // This check is separate from the connection check above. While projecting, a
                    // blank toggle and a stop button appear. Otherwise, a project button appears
                    // only when there is a current item.
                    if (state.value.projecting) {
                        val blanked = state.value.blanked
                        // The toggle's checked state mirrors blanked, and when checked its icon
                        // takes BlankedColour.
                        IconToggleButton(
                            checked = blanked,
                            onCheckedChange = remember (viewModel) { BlankAction(viewModel) },
                            colors = IconButtonDefaults.iconToggleButtonColors(
                                checkedContentColor = BlankedColour,
                            ),
                            content = { BlankedIcon(state) },
                        )
                        IconButton(
                            onClick = remember (viewModel) { StopAction(viewModel) },
                            content = { StopIcon() }
                        )
                    } else if (current != null) {
                        IconButton(
                            onClick = remember (viewModel) { ProjectAction(viewModel) },
                            content = { ProjectIcon() }
                        )
                    }
                    // In the offline menu, reloadLibrary is false and refresh goes to SourceAction
                    // rather than RefreshAction. No unlinked count, clear action, colour or extras
                    // are passed.
                    OverflowMenu(
                        reloadLibrary = false,
                        refresh = remember (viewModel) { SourceAction(viewModel) },
                        showDisplays = remember { { } },
                        showSettings = remember { { showSettings.value = true } },
                        showAbout = remember { { showAbout.value = true } },
                        disconnect = onDisconnect,
                    )
                } else {
                    // Tapping the active level control hides it; tapping the other one switches to it.
                    if (current != null && current.canZoom) {
                        LevelButton(
                            icon = Icons.Default.ZoomIn,
                            description = "Camera zoom",
                            active = levelControl.value == LevelControl.Zoom,
                            changeState = remember {
                                {
                                    levelControl.value =
                                        if (levelControl.value == LevelControl.Zoom) null
                                        else LevelControl.Zoom
                                }
                            },
                        )
                    }
                    if (current != null && current.canSetVolume) {
                        LevelButton(
                            icon = Icons.AutoMirrored.Filled.VolumeUp,
                            description = "Volume",
                            active = levelControl.value == LevelControl.Volume,
                            changeState = remember {
                                {
                                    levelControl.value =
                                        if (levelControl.value == LevelControl.Volume) null
                                        else LevelControl.Volume
                                }
                            },
                        )
                    }
                    IconButton(
                        onClick = remember(viewModel) { ObsAction(viewModel) },
                        content = { ObsIcon() }
                    )
                    // The Elvis falls through both when obs is null and when obs is present but
                    // not streaming. For example, with obs present, streaming false and blanked
                    // true, the result is BlankedColour. With obs streaming, the result is
                    // StreamingColour whatever blanked is.
                    val streamingColour = state.value.obs?.let {
                        if (it.streaming) StreamingColour else null
                    } ?: if (state.value.blanked) BlankedColour else null
                    // Extras are dropped only when there is nothing to offer: the screen can't be
                    // blanked and isn't blanked, there is no loopable current item, and there is
                    // no obs state. The extras object is not remembered, so it is rebuilt on every
                    // recomposition.
                    val extras =
                        if (!state.value.canBlank && !state.value.blanked &&
                            (current == null || !current.canLoop) &&
                            state.value.obs == null) null
                        else
                            RemoteScreenExtras(viewModel, state, current, state.value.obs, showObs)
                    // The online menu adds library reload, the count of songs not on the server, a
                    // clear action, the status colour and the optional extras.
                    OverflowMenu(
                        reloadLibrary = true,
                        refresh = remember (viewModel) { RefreshAction(viewModel) },
                        showDisplays = remember { {
                            // Only the flag is set. Whoever reads showDisplays decides what to
                            // show.
                            showDisplays.value = true
                        } },
                        showSettings = remember { { showSettings.value = true } },
                        showAbout = remember { { showAbout.value = true } },
                        disconnect = onDisconnect,
                        itemsNotLinked = state.value.songsNotOnServer.size,
                        clear = remember (viewModel) { ClearAction(viewModel) },
                        streamingColour = streamingColour,
                        extras = extras,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )
    }
}
