package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.BuildConfig
import com.beltezo.presenter.remote.data.RememberedServer
import com.beltezo.presenter.remote.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = Settings(application)

    private val demo = BuildConfig.DEMO_MODE
    private var target: ServerTarget? = null
    /** Last server we were connected to; present after a connection loss. */
    private var autoReconnect: ServerTarget? = null

    private val _state = MutableStateFlow(
        RemoteUiState(
            connection = Connection.Demo,
            serverName = "Demo",
            projecting = true,
            machine = DEMO_MACHINE,
            current = DEMO_SHOW,
            schedule = DEMO_SCHEDULE,
            schedulePlaylist = DEMO_SCHEDULE_PLAYLIST,
            refreshSeconds = DEMO_SETTINGS.refreshSeconds,
        )
    )
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    /** One-off messages for the user. */
    private val _messages = MutableStateFlow<String?>(null)

    /** Wakes the monitor loop early instead of waiting out its interval. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Servers the user declined, by URL, with the time they were declined. */
    private val declined = mutableMapOf<String, Long>()

    /** The single refresh loop, driven by where the app actually is:
     *  fast while visible and linked, a sparse LAN sweep while visible and
     *  unlinked, no network at all while in the background. */
    private var monitorJob: Job? = null

    /** Playback loop; cancelled when the connection is lost. */
    private var videoJob: Job? = null

    private var connectJob: Job? = null

    fun setVisible(visible: Boolean) {
        if (!visible) {
            monitorJob?.cancel()
            monitorJob = null
            return
        }
        if (monitorJob?.isActive == true) return
        monitorJob = viewModelScope.launch {
            // Two failed syncs in a row count as a lost connection.
            var failures = 0
            while (isActive) {
                val current = _state.value
                val interval = when {
                    // Seconds to milliseconds as a Long, e.g. 10 gives 10000.
                    current.online -> current.refreshSeconds * 1000L
                    // After a loss, sweep every 5 s so the lost server is found quickly.
                    autoReconnect != null -> 5000L
                    else -> 15000L
                }
                // Waits for the interval or an early wake, whichever comes first; the conflated
                // channel folds several wakes into one extra pass.
                withTimeoutOrNull(interval) { wake.receive() }
                // Re-read after the wait, since the state may have changed while suspended.
                val value = _state.value
                if (value.online) {
                    failures = if (syncTick()) 0 else failures + 1
                    // Re-checks online because the failed sync may already have changed the
                    // connection; the counter resets so the next loss needs two fresh failures.
                    if (failures >= 2 && _state.value.online) {
                        onConnectionLost(null)
                        failures = 0
                    }
                } else if (value.connection == Connection.Offline && value.lanAvailable && !demo &&
                    !value.projecting && value.foundServer == null && value.syncPrompt == null
                ) {
                    // Sweeps only while offline with LAN, outside demo, not projecting and with no
                    // prompt pending, so a shown prompt is not replaced.
                    sweep()
                }
            }
        }
        // Makes the first pass run at once instead of after a full interval.
        wake.trySend(Unit)
    }

    private suspend fun sweep() {
        val server = findServer() ?: return
        val reconnect = autoReconnect
        if (reconnect != null && server.target.url == reconnect.url) {
            // The server we lost came back: reconnect without asking.
            startConnect(reconnect, true)
        } else {
            _state.update { it.copy(foundServer = server) }
        }
    }

    internal fun onConnectionLost(reason: String?) {
        // Acts once per loss; later calls find the state already offline and return.
        if (!_state.value.online) return
        val target = this.target ?: return
        // Kept so a later sweep reconnects to this server silently.
        autoReconnect = target
        stopAutoPlay()
        videoJob?.cancel()
        _state.update { state ->
            state.copy(
                connection = Connection.Offline,
                current = state.current?.copy(stale = true),
                autoPlaying = false,
                videoPlaying = false,
                video = null,
                offlineServerName = target.displayName,
                lastError = null,
            )
        }
        val suffix = reason?.let { " ($it)" } ?: ""
        _messages.value = "Lost connection to ${target.displayName}$suffix. Working offline; will reconnect automatically."
        wake.trySend(Unit)
    }

    private fun startConnect(server: ServerTarget, quiet: Boolean = false) {
        // Only one connect attempt runs at a time; a newer one replaces the older.
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            connect(server, quiet)
        }
    }

    fun acceptFoundServer() {
        val found = _state.value.foundServer ?: return
        _state.update { it.copy(foundServer = null) }
        settings.remember(RememberedServer(found.target.url, found.target.name, found.target.machineName))
        target = found.target
        // An explicitly chosen server ends any pending silent reconnect.
        autoReconnect = null
        startConnect(found.target)
    }

    fun declineFoundServer() {
        val found = _state.value.foundServer ?: return
        declined[found.target.url] = System.currentTimeMillis()
        _state.update { it.copy(foundServer = null) }
    }
}
