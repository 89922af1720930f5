package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.Discovery
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.data.RememberedServer
import com.beltezo.presenter.remote.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shows the remembered servers at once and scans for servers in the background
 * whenever the LAN becomes available.
 */
class ConnectViewModel @JvmOverloads constructor(
    application: Application,
    private val discover: suspend () -> List<DiscoveredServer> = { Discovery.discover() },
) : AndroidViewModel(application) {

    private val settings = Settings(application)

    // Remembered servers come straight from settings, so they show before any scan finishes.
    // The LAN counts as down until reported, so a LAN already up when the screen opens is scanned.
    private val _state = MutableStateFlow(
        ConnectUiState(remembered = settings.rememberedServers, saved = settings.cacheSummaries, lanAvailable = false),
    )
    val state: StateFlow<ConnectUiState> = _state.asStateFlow()

    private var scanJob: Job? = null

    init {
        viewModelScope.launch {
            LanNetwork.available.collect { available ->
                val wasAvailable = _state.value.lanAvailable
                // wasAvailable is read before this update so the change from down to up can be
                // seen; losing the LAN drops the found servers.
                _state.update { it.copy(servers = if (available) it.servers else emptyList(), lanAvailable = available) }
                // Scan only when the LAN has just come up.
                if (available && !wasAvailable) scan()
            }
        }
    }

    /** Re-read the remembered list and cache summaries from settings. */
    fun refreshSaved() = _state.update {
        it.copy(remembered = settings.rememberedServers, saved = settings.cacheSummaries)
    }

    fun scan() {
        // A second call while a scan is running is ignored, not queued.
        if (scanJob?.isActive == true) return
        if (!LanNetwork.isAvailable) {
            // Without a LAN, stale results are cleared and no discovery is started.
            _state.update { it.copy(scanning = false, servers = emptyList(), scannedOnce = true) }
            return
        }
        scanJob = viewModelScope.launch {
            _state.update { it.copy(scanning = true) }
            // Any discovery failure counts as no servers, so scanning is always reset to false.
            val hits = runCatching { discover() }.getOrElse { emptyList() }
            _state.update { it.copy(scanning = false, servers = hits, scannedOnce = true) }
        }
    }

    fun remember(server: ServerTarget) {
        settings.remember(RememberedServer(server.url, server.name, server.machineName))
        // Re-read from settings so the state mirrors what was stored.
        _state.update { it.copy(remembered = settings.rememberedServers) }
    }

    fun forget(url: String) {
        settings.forget(url)
        _state.update { it.copy(remembered = settings.rememberedServers) }
    }
}
