/*
 * Builds a two-row title from the remote UI state. The first row shows the live title, else the
 * server name, else a fixed app name. The second row is a subtitle only when a live title exists;
 * otherwise ConnectionSubtitle shows the connection status.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun RemoteTitleContent(state: State<RemoteUiState>) {
    val liveTitle = state.value.liveTitle
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A blank server name falls back to the fixed text, e.g. no live title and serverName " "
        // shows "Worship Presenter".
        Text(
            text = liveTitle ?: state.value.serverName.ifBlank { "Worship Presenter" },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // While projecting, the subtitle names the second screen, e.g. secondScreen "Display 2"
        // gives "On Display 2"; otherwise it repeats the server name.
        val subtitle = if (state.value.projecting) "On ${state.value.secondScreen}" else state.value.serverName
        // Without a live title the connection status is shown instead of the subtitle
        if (liveTitle != null && subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // Also reached when a live title exists but the subtitle is blank, so the second row
            // still shows the status.
            ConnectionSubtitle(state.value)
        }
    }
}

/** The connection's status in place of a subtitle: connecting, reconnecting, offline or the server. */
@Composable
private fun ConnectionSubtitle(state: RemoteUiState) {
    // Any state other than Connecting or Offline shows the server name, which may be blank.
    val text = when {
        state.connection == Connection.Connecting -> "Connecting…"
        state.connection == Connection.Offline ->
            state.reconnectingTo?.let { "Offline, reconnecting to $it…" } ?: "Offline"
        else -> state.serverName
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
