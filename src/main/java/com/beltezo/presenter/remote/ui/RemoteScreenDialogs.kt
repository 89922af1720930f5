/*
 * Renders every dialog of the remote screen from two sources. Four MutableState flags, owned by
 * the caller, each open one dialog, and each dialog gets a lambda that sets its flag back to
 * false. Nullable prompt fields on RemoteUiState each show a Prompt. A Prompt can't be dismissed
 * from outside, so it stays up until the view model clears its field. SettingsDialog mixes
 * settings held by the view model with one setting read and written straight through Settings, and
 * ObsDialog keeps its own ticking timer state.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.ObsState
import com.beltezo.presenter.remote.data.Settings
import kotlinx.coroutines.delay

/**
 * The remote screen's dialogs: the four the top bar opens through its flags, each of which clears
 * its flag when dismissed, and the prompts the view model puts in [state].
 */
@Composable
fun RemoteScreenDialogs(
    viewModel: RemoteViewModel,
    state: RemoteUiState,
    showSettings: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showObs: MutableState<Boolean>,
    showDisplays: MutableState<Boolean>,
) {
    // Each flag is checked on its own, so these dialogs do not depend on one another.
    if (showSettings.value) SettingsDialog(viewModel, state) { showSettings.value = false }
    if (showAbout.value) AboutDialog(onDismiss = { showAbout.value = false })
    if (showObs.value) ObsDialog(viewModel, state.obs) { showObs.value = false }
    if (showDisplays.value) {
        DisplaysDialog(state.displays, viewModel::setDisplay) { showDisplays.value = false }
    }

    // Only the non-zero parts are joined with ", ". For example, added 2, removed 0 and reordered
    // gives "2 added, reordered". With no counts and no reorder, the text shows empty parentheses.
    state.syncPrompt?.let { p ->
        val changes = listOfNotNull(
            "${p.added} added".takeIf { p.added > 0 },
            "${p.removed} removed".takeIf { p.removed > 0 },
            "reordered".takeIf { p.reordered },
        ).joinToString()
        // The confirm button uploads the phone's playlist (true), and the second button keeps the
        // PC's (false).
        Prompt("Playlist changed offline",
            "The playlist on this phone changed while offline ($changes). Upload it to " +
                "${p.serverName}, or use the PC's playlist?",
            p.busy, "Upload mine", { viewModel.resolvePlaylistSync(true) },
            "Use the PC's" to { viewModel.resolvePlaylistSync(false) })
    }
    // plural builds the count phrase that fills the sentence about songs missing from the server.
    state.sendSongsPrompt?.let { p ->
        Prompt("Send songs?",
            "${p.serverName} doesn't have ${RemoteViewModel.plural(p.count, "song")} from this " +
                "phone. Send them now?",
            p.busy, "Send", { viewModel.resolveSendSongs(true) },
            "Not now" to { viewModel.resolveSendSongs(false) })
    }
    // Three answers map onto SongConflictChoice, with Rename as the confirm button.
    state.songConflict?.let { p ->
        Prompt(p.name, p.explanation, p.busy,
            "Rename", { viewModel.resolveSongConflict(SongConflictChoice.Rename) },
            "Keep mine" to { viewModel.resolveSongConflict(SongConflictChoice.KeepMine) },
            "Keep the PC's" to { viewModel.resolveSongConflict(SongConflictChoice.KeepPcs) })
    }
    // busy is always false here, so these buttons are never disabled. A saved library's source
    // name changes the question that is asked.
    state.foundServer?.let { found ->
        Prompt("Found ${found.target.displayName}",
            found.savedName?.let { "The saved library is from $it. Connect to this one instead?" }
                ?: "Connect to it?",
            false, "Connect", viewModel::acceptFoundServer,
            "Not now" to viewModel::declineFoundServer)
    }
}

/**
 * A question that must be answered with one of its buttons. While [busy], a small spinner shows
 * and the buttons are disabled.
 */
@Composable
private fun Prompt(
    title: String,
    text: String,
    busy: Boolean,
    confirm: String,
    onConfirm: () -> Unit,
    vararg others: Pair<String, () -> Unit>,
) {
    // The dismiss request does nothing, so back and taps outside leave the prompt open; only a
    // button answers it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner sits to the left of the confirm button and appears only while busy.
                if (busy) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                TextButton(onClick = onConfirm, enabled = !busy) { Text(confirm) }
            }
        },
        dismissButton = {
            Row {
                // The extra buttons appear in the order passed, and like the confirm button they
                // are disabled while busy.
                others.forEach { (label, onClick) ->
                    TextButton(onClick = onClick, enabled = !busy) { Text(label) }
                }
            }
        },
    )
}

@Composable
private fun SettingsDialog(viewModel: RemoteViewModel, state: RemoteUiState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // One Settings instance is remembered for as long as the dialog is shown.
    val settings = remember { Settings(context) }
    // This setting is not part of RemoteUiState, so it is copied into local state to let the
    // switch redraw when it changes.
    var checkUpdates by remember { mutableStateOf(settings.checkUpdatesOnStart) }
    // Tracks connected displays while the dialog is open, so plugging in a screen updates this
    // section.
    val screen = rememberSecondScreen()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings") },
        text = {
            Column {
                Text("Refresh every", style = MaterialTheme.typography.titleSmall)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per choice, marked selected only when it equals
                    // state.refreshSeconds; a value outside REFRESH_CHOICES leaves no chip marked.
                    Settings.REFRESH_CHOICES.forEach { seconds ->
                        FilterChip(
                            selected = state.refreshSeconds == seconds,
                            onClick = { viewModel.setRefreshSeconds(seconds) },
                            label = { Text("${seconds}s") },
                        )
                    }
                }
                // These switches are always enabled and write through the view model, which then
                // sends the new value back in state.
                SwitchRow("Group media by key", state.groupMediaByKey, true, viewModel::setGroupMediaByKey)
                SwitchRow("Share playlists", state.sharePlaylists, true, viewModel::setSharePlaylists)
                Text("Second screen", Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall)
                if (screen == null) {
                    Text("No second screen is connected.", style = MaterialTheme.typography.bodyMedium)
                } else {
                    // The second screen is matched and stored by display name, and only the single
                    // display that rememberSecondScreen returns is offered.
                    FilterChip(
                        selected = state.secondScreen == screen.name,
                        onClick = { viewModel.setSecondScreen(screen.name) },
                        label = { Text(screen.name) },
                    )
                }
                SwitchRow("Project offline", state.projectOffline, true, viewModel::setProjectOffline)
                // Written to storage and to local state together, so the stored value and the
                // switch agree.
                SwitchRow("Check for updates on start", checkUpdates, true) {
                    settings.checkUpdatesOnStart = it
                    checkUpdates = it
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

@Composable
private fun ObsDialog(viewModel: RemoteViewModel, obs: ObsState?, onDismiss: () -> Unit) {
    // Read again every second, so the running times count up between server updates.
    var times by remember { mutableStateOf(0 to 0) }
    // Keyed on obs, so each new ObsState cancels the loop and starts it again. A null obs runs no
    // loop and leaves times at its last values, or at 0 to 0 if none were ever read.
    LaunchedEffect(obs) {
        while (obs != null) {
            times = obs.currentStreamSeconds to obs.currentRecordSeconds
            delay(1000)
        }
    }
    // A null obs counts as not connected.
    val connected = obs?.connected == true
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("OBS") },
        text = {
            Column {
                // A blank status falls back to the connection text; for example, a status of ""
                // with connected true shows "Connected".
                Text(obs?.status?.ifBlank { null } ?: if (connected) "Connected" else "Not connected")
                // Both switches are disabled unless OBS is connected, so a toggle only reaches the
                // view model while connected.
                SwitchRow("Streaming ${clock(times.first)}", obs?.streaming == true, connected,
                    viewModel::setObsStreaming)
                SwitchRow("Recording ${clock(times.second)}", obs?.recording == true, connected,
                    viewModel::setObsRecording)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            if (!connected) TextButton(onClick = viewModel::launchObs) { Text("Launch OBS") }
        },
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all the spare width, which pushes the switch to the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // onChange gets the new checked value; the switch itself shows only what the caller passes
        // in.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** 3725 seconds reads "1:02:05". */
private fun clock(seconds: Int): String =
    "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
