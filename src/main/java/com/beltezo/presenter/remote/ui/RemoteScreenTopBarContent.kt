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
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.ObsState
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
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { RemoteTitleContent(state) },
            navigationIcon = {
                DrawerMenuButton(scope, drawerState)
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
                            onClick = remember (viewModel) { RefreshAllCallback(viewModel) },
                            content = { ReconnectIcon() },
                        )
                    }
                    // This check is separate from the connection check above. While projecting, a
                    // blank toggle and a stop button appear. Otherwise, a project button appears
                    // only when there is a current item.
                    if (state.value.projecting) {
                        // The toggle's checked state mirrors blanked, and when checked its icon
                        // takes BlankedColour.
                        IconToggleButton(
                            checked = state.value.blanked,
                            onCheckedChange = remember (viewModel) { BlankAction(viewModel) },
                            colors = IconButtonDefaults.iconToggleButtonColors(
                                checkedContentColor = BlankedColour,
                            ),
                            content = { BlankToggleIcon(state)() },
                        )
                        IconButton(
                            onClick = remember (viewModel) { StopRemoteViewModel(viewModel) },
                            content = { StopIcon() }
                        )
                    } else if (current != null) {
                        IconButton(
                            onClick = remember (viewModel) { ProjectAction(viewModel) },
                            content = { ProjectIcon() }
                        )
                    }
                    // In the offline menu, reloadLibrary is false. No unlinked count, clear action,
                    // colour or extras are passed.
                    OverflowMenu(
                        reloadLibrary = false,
                        refresh = remember (viewModel) { RefreshAllRemoteViewModel(viewModel) },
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
                        refresh = remember (viewModel) { RefreshAllRemoteViewModel(viewModel) },
                        showDisplays = remember { {
                            // Only the flag is set. Whoever reads showDisplays decides what to
                            // show.
                            showDisplays.value = true
                        } },
                        showSettings = remember { { showSettings.value = true } },
                        showAbout = remember { { showAbout.value = true } },
                        disconnect = onDisconnect,
                        itemsNotLinked = state.value.songsNotOnServer.size,
                        sendSongs = remember(viewModel) { { viewModel.offerSendSongs() } },
                        clear = remember (viewModel) { StopRemoteViewModel(viewModel) },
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

/** Tint of the blank toggle while the screen is blanked, and of the menu icon then. */
internal val BlankedColour = Color(0xFFFFA000)

/** Tint of the menu icon while OBS streams. */
internal val StreamingColour = Color(0xFFE53935)

/** Blanks or restores the screen as the toggle asks. */
private class BlankAction(private val viewModel: RemoteViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = viewModel.setBlanked(on)
}

/** Turns on projecting offline and shows the current item again, so it goes to the second screen. */
private class ProjectAction(private val viewModel: RemoteViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setProjectOffline(true)
        val current = viewModel.state.value.current ?: return
        val tab = LibraryTab.entries.firstOrNull { it.serverTab == current.serverTab } ?: LibraryTab.Playlist
        viewModel.play(tab, current.item)
    }
}

/** Opens OBS on the desktop. */
private class ObsAction(private val viewModel: RemoteViewModel) : () -> Unit {
    override fun invoke() = viewModel.launchObs()
}

@Composable
private fun ReconnectIcon() = Icon(Icons.Default.Refresh, contentDescription = "Reconnect")

@Composable
private fun StopIcon() = Icon(Icons.Default.Stop, contentDescription = "Stop")

@Composable
private fun ProjectIcon() = Icon(Icons.Default.Cast, contentDescription = "Show on the second screen")

@Composable
private fun ObsIcon() = Icon(Icons.Default.LiveTv, contentDescription = "Open OBS")

/** A level control's button; it is checked while its overlay shows. */
@Composable
private fun LevelButton(icon: ImageVector, description: String, active: Boolean, changeState: () -> Unit) =
    IconToggleButton(checked = active, onCheckedChange = { changeState() }) { Icon(icon, description) }

/** The online menu's extra entries: blanking, auto advance and the OBS panel. */
private class RemoteScreenExtras(
    private val viewModel: RemoteViewModel,
    private val state: State<RemoteUiState>,
    private val current: CurrentItem?,
    private val obs: ObsState?,
    private val showObs: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(close: () -> Unit) {
        val blanked = state.value.blanked
        if (state.value.canBlank || blanked) DropdownMenuItem(
            text = { Text(if (blanked) "Show the slide again" else "Blank the screen") },
            onClick = { viewModel.setBlanked(!blanked); close() },
            leadingIcon = { BlankToggleIcon(state)() },
        )
        if (current != null && current.canLoop) DropdownMenuItem(
            text = { Text("Auto advance") },
            onClick = { viewModel.toggleLoop(); close() },
            trailingIcon = { if (state.value.autoPlay) Icon(Icons.Default.Check, contentDescription = null) },
        )
        if (obs != null) DropdownMenuItem(
            text = { Text("OBS") },
            onClick = { showObs.value = true; close() },
        )
    }
}

/** The overflow menu; its icon takes the status colour when one is given. */
@Composable
private fun OverflowMenu(
    reloadLibrary: Boolean,
    refresh: () -> Unit,
    showDisplays: () -> Unit,
    showSettings: () -> Unit,
    showAbout: () -> Unit,
    disconnect: () -> Unit,
    itemsNotLinked: Int = 0,
    sendSongs: (() -> Unit)? = null,
    clear: (() -> Unit)? = null,
    streamingColour: Color? = null,
    extras: RemoteScreenExtras? = null,
) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "More", tint = streamingColour ?: LocalContentColor.current)
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        val entry: @Composable (String, () -> Unit) -> Unit = { text, action ->
            DropdownMenuItem(text = { Text(text) }, onClick = { open = false; action() })
        }
        extras?.invoke { open = false }
        if (clear != null) entry("Clear the screen", clear)
        entry(if (reloadLibrary) "Reload library" else "Reconnect", refresh)
        if (itemsNotLinked > 0 && sendSongs != null) entry("Send $itemsNotLinked songs to the PC", sendSongs)
        // Offline the caller passes a no-op, so Displays shows only in the online menu.
        if (reloadLibrary) entry("Displays", showDisplays)
        entry("Settings", showSettings)
        entry("About", showAbout)
        entry("Disconnect", disconnect)
    }
}
