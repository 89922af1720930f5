package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibrarySync
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.RememberedServer
import com.beltezo.presenter.remote.data.Settings
import com.beltezo.presenter.remote.data.machineKey
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = Settings(application)
    private val cache = LibraryCache(application)

    // ── Remote control state ──────────────────────────────────────────
    private var heldServerPlaylist: List<MediaItem> = emptyList()
    private val songSendDeclined = mutableSetOf<String>()
    private val songConflicts = ArrayDeque<SongConflict>()

    private val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    /** One-off messages (toasts). */
    private val _messages = MutableStateFlow("")

    private var api: PresenterApi? = null
    private var target: ServerTarget? = null
    private var snapshot: LibrarySnapshot? = null

    /** Server to re-join automatically; cleared once a connect succeeds. */
    private var autoReconnect: ServerTarget? = null

    /** Whether the server has the state endpoint; unknown until probed. */
    private var hasStateEndpoint: Boolean? = null

    /** Signature of the live content last seen. */
    private var lastLiveSignature: String? = null

    /** Last OBS error seen; cleared on every connect. */
    private var obsErrorSeen: Int? = null

    /** The playlist version last seen, so a change re-syncs the playlist. */
    private var lastPlaylistVersion: Int? = null

    /** The job tracking the current video; cancelled when the connection fails. */
    private var videoJob: Job? = null

    companion object {
        /** Counts a noun: "1 song", "2 songs". */
        fun plural(n: Int, noun: String) = "${n} ${if (n == 1) noun else noun + "s"}"
    }

    /**
     * Connect to a server: send pending song edits, fetch the library, compare it
     * against the cache and update the UI state. [quiet] skips the error toasts and
     * shows a "Reconnected" notice instead; auto-reconnect passes it.
     */
    private suspend fun connect(server: ServerTarget, quiet: Boolean = false) {
        if (!LanNetwork.isAvailable()) {
            _state.update {
                it.copy(
                    connection = Connection.Offline,
                    displayName = server.displayName,
                    reconnecting = false,
                    libraryStale = true
                )
            }
            if (!quiet) _messages.value =
                "Not connected to Wi-Fi${if (snapshot != null) " — showing the saved library" else ""}"
            return
        }
        val client = PresenterApi(server.url)
        api = client
        // Per-connection knowledge is reset so the new server is probed afresh.
        hasStateEndpoint = null
        lastLiveSignature = null
        obsErrorSeen = null
        lastPlaylistVersion = null
        _state.update {
            it.copy(
                connection = Connection.Connecting,
                displayName = server.displayName,
                obsError = false,
                hasLiveFrame = false,
                isConnecting = true,
                libraryStale = true
            )
        }
        try {
            // Media and audio are fetched in parallel. If either fails, the scope cancels the
            // other and the exception reaches the catch below. A failing server-info call only
            // yields null.
            val (fetched, info) = coroutineScope {
                val media = async { client.getMedia() }
                val audio = async { client.getAudio() }
                val serverInfo = async { runCatching { client.getServerInfo() }.getOrNull() }
                mapOf(LibraryTab.Media to media.await(), LibraryTab.Audio to audio.await()) to serverInfo.await()
            }

            // Learn the machine name (cache key).
            val machine = info?.machine.orEmpty().ifBlank { server.machineName }
            val named = server.copy(machineName = machine)
            // The target is replaced only if it still points at this URL, so a server picked
            // meanwhile is not overwritten.
            target?.let { current -> if (current.url == server.url) target = named }
            settings.remember(RememberedServer(named.url, named.name, machine))
            _state.update { it.copy(displayName = named.displayName, songConflict = null) }
            // Cleared before sending edits, so only conflicts raised by this connect stay queued.
            songConflicts.clear()
            // Songs and playlist are only fetched once the pending song edits went through.
            val served = if (sendSongEdits(client, machineKey(machine, server.url), named.displayName)) {
                fetched + mapOf(
                    LibraryTab.Songs to client.getSongs(),
                    LibraryTab.Playlist to client.getPlaylist()
                )
            } else {
                fetched
            }
            val cachedSnap = cache.loadFor(server.url, machine)
            // A snapshot for this server and machine wins; otherwise the shared playlist is the
            // base.
            val cachedPlaylist = cachedSnap?.playlist
                ?: cache.sharedPlaylist()
            val cachedSongs = cache.songs()
            val serverSongs = served[LibraryTab.Songs].orEmpty()
            val replaced = LibrarySync.songsReceived(serverSongs, cachedSongs)
            val serverPlaylist = served[LibraryTab.Playlist].orEmpty()
            val diff = LibrarySync.compareOnConnect(
                cached = cachedPlaylist,
                agreed = cachedSnap?.agreedPlaylist,
                read = serverPlaylist
            )
            // On a conflict the cached playlist and the previous agreed list are kept. The
            // server's list is held for the sync prompt.
            val conflicted = diff != null
            val fresh = LibrarySnapshot(
                serverUrl = named.url,
                serverName = named.name,
                machineName = machine,
                timestamp = System.currentTimeMillis(),
                playlist = if (!conflicted) serverPlaylist.map { PlaylistEntry(it) } else cachedPlaylist,
                media = served[LibraryTab.Media].orEmpty(),
                audio = served[LibraryTab.Audio].orEmpty(),
                agreedPlaylist = if (!conflicted) serverPlaylist.map { it.identityKey } else cachedSnap?.agreedPlaylist,
                bibles = cachedSnap?.bibles.orEmpty()
            )
            val merged = withServerSongs(fresh, serverSongs)
            applySnapshot(merged)
            cache.save(merged)
            // These run in their own coroutines, so going Online does not wait for them, and their
            // failures do not reach this catch.
            viewModelScope.launch { loadBibles(merged, client) }
            viewModelScope.launch { loadThumbnails(merged, client) }
            // Cleared only after a successful fetch, so a failed attempt keeps the server for
            // re-joining.
            autoReconnect = null
            _state.update {
                it.copy(
                    connection = Connection.Online,
                    reconnecting = false,
                    current = it.current?.takeIf { current -> !current.local },
                    sendSongsPrompt = null,
                    offlineNotice = null,
                    errorBanner = null
                )
            }
            // No toast appears when the cache held no songs, so a first sync stays silent. This
            // message takes priority over "Reconnected", which a conflict suppresses because the
            // sync prompt shows instead.
            if (replaced > 0 && cachedSongs.isNotEmpty()) {
                _messages.value = "Received ${plural(replaced, "new song")} from ${named.displayName}"
            } else if (quiet && !conflicted) {
                _messages.value = "Reconnected to ${named.displayName}"
            }
            val missing = merged.songsMissingOnServer().size
            // A server whose key is in songSendDeclined is not asked again.
            if (missing > 0 && merged.key !in songSendDeclined) {
                _state.update { it.copy(sendSongsPrompt = SendSongsPrompt(named.displayName, missing)) }
            }
            if (diff != null) {
                heldServerPlaylist = serverPlaylist
                _state.update {
                    it.copy(syncPrompt = SyncPrompt(named.displayName, diff.added, diff.removed, diff.reordered))
                }
            }
            attempt { refreshLive(client, conflicted) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stopAutoPlay()
            videoJob?.cancel()
            _state.update {
                it.copy(
                    connection = Connection.Offline,
                    reconnecting = false,
                    current = it.current?.takeIf { current -> current.preview || current.local }
                )
            }
            if (!quiet) _messages.value =
                "Could not reach ${server.displayName}${if (snapshot != null) " — showing the saved library" else ""}"
        }
    }

}
