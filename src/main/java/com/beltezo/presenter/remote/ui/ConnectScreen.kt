/*
 * Builds the connect screen as one lazy list from ConnectViewModel's state, in a fixed order:
 * remembered servers, the scan section with found servers, a manual address entry, saved libraries
 * and the demo. Remembered and found servers go through a local lambda that records the server
 * with the view model before calling onConnect. Saved libraries and the demo hand a key to
 * onOffline through helper objects. ServerCard is the row layout shared by every kind of entry.
 */
package com.beltezo.presenter.remote.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Remembered servers, servers found on the network, a manual address, saved libraries and the
 * demo; a server goes to [onConnect], a saved library or the demo to [onOffline] by its key.
 */
@Composable
fun ConnectScreen(
  viewModel: ConnectViewModel,
  onConnect: (ServerTarget) -> Unit,
  onOffline: (String) -> Unit,
) {
  // Collection pauses while the lifecycle is below STARTED, so no state is read while the screen
  // is in the background.
  val state by viewModel.state.collectAsStateWithLifecycle()
  // Kept as MutableState objects rather than delegated values, so the manual item can both read
  // and write them; the typed address survives rotation.
  val manual = rememberSaveable { mutableStateOf("") }
  // The error flag is saved with the text, so an error already shown stays after recreation.
  val manualError = rememberSaveable { mutableStateOf(false) }
  // Every server connected to is remembered, so the latest one is listed first next time.
  val connect = { target: ServerTarget ->
    viewModel.remember(target)
    onConnect(target)
  }
  LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
    // With an empty list neither the heading nor any rows are added.
    if (state.remembered.isNotEmpty()) item { Heading("Remembered servers") }
    items(state.remembered) { server ->
      val target = ServerTarget(server.url, server.name, server.machineName)
      // The trailing slot calls the composable that ForgetButton returns for this server.
      ServerCard(target.displayName, server.url, { Icon(Icons.Default.History, null) }, { connect(target) }) {
        ForgetButton(viewModel, server, server.url)()
      }
    }
    item {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Heading("Found on this network", Modifier.weight(1f))
        // While scanning, the spinner takes the place of the Scan again button, so no second scan
        // can be started from this row until the first ends.
        if (state.scanning) {
          CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
          Text("Scanning…", Modifier.padding(horizontal = 16.dp))
        } else {
          TextButton(onClick = viewModel::scan, Modifier.padding(end = 8.dp)) { Text("Scan again") }
        }
      }
    }
    // Found servers use baseUrl, where remembered ones use url; both become a ServerTarget the
    // same way.
    items(state.servers) { found ->
      val target = ServerTarget(found.baseUrl, found.name, found.machineName)
      ServerCard(target.displayName, found.baseUrl, { Icon(Icons.Default.Computer, null) }, { connect(target) })
    }
    // Shown only after a finished scan found nothing. For example, scannedOnce true, scanning
    // false, no servers and lanAvailable false gives "Not connected to a local network".
    if (state.scannedOnce && !state.scanning && state.servers.isEmpty()) item {
      Text(
        if (state.lanAvailable) "No servers found" else "Not connected to a local network",
        Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // The manual item gets onConnect directly, not the local connect lambda, so this screen does
    // not call remember for a manual address.
    item { with(ConnectManualItem(manual, manualError, viewModel, onConnect)) { invoke() } }
    if (state.saved.isNotEmpty()) item { Heading("Saved libraries") }
    items(state.saved) { saved ->
      val changed = if (saved.playlistChangedOffline) " · Changed offline" else ""
      ServerCard(
        saved.sourceName,
        "Saved ${DateUtils.getRelativeTimeSpanString(saved.updatedAt)}$changed",
        { Icon(Icons.Default.OfflinePin, null) },
        OfflineCacheAction(onOffline, saved),
      )
    }
    item { with(DemoServerItem(onOffline)) { invoke() } }
  }
}

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) {
  Text(text, modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
}

/** One tappable row of the connect screen, with an optional action at its end. */
@Composable
internal fun ServerCard(
  title: String,
  subtitle: String,
  icon: @Composable () -> Unit,
  onClick: () -> Unit,
  trailing: (@Composable () -> Unit)? = null,
) {
  // The whole card takes the tap, and the list item is transparent so that the card's colour shows
  // through it.
  Card(onClick, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
    ListItem(
      headlineContent = { Text(title) },
      supportingContent = { Text(subtitle) },
      leadingContent = icon,
      trailingContent = trailing,
      colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
  }
}
