package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleChapterStore
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BiblePassages
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.DemoLibrary
import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.ImageStore
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibrarySync
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.ObsCommandResult
import com.beltezo.presenter.remote.data.ObsState
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.RememberedServer
import com.beltezo.presenter.remote.data.ServerInfo
import com.beltezo.presenter.remote.data.Settings
import com.beltezo.presenter.remote.data.SlideLayout
import com.beltezo.presenter.remote.data.SongDraft
import com.beltezo.presenter.remote.data.SongToSend
import com.beltezo.presenter.remote.data.isTrue
import com.beltezo.presenter.remote.data.machineKey
import com.beltezo.presenter.remote.data.songKey
import com.beltezo.presenter.remote.data.withSong
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

/**
 * Owns the connection, the cached library snapshot and the remote UI state.
 */
class RemoteViewModel(
    application: Application,
    private var target: ServerTarget?,
    private val offlineKey: String? = null,
    /** Server discovery for the given listen time; injectable. */
    private val discover: suspend (Long) -> List<DiscoveredServer> = { discoverServers(it) },
) : AndroidViewModel(application) {

    /** Presenter that commands are sent to; null when there is none. */
    internal var api: PresenterApi? = null
    /** Whether the presenter serves the live state; null until known, false after a 404. */
    private var hasStateEndpoint: Boolean? = null
    /** Signature of the live content last seen. */
    private var lastLiveSignature: String? = null
    /** The playlist version last seen, so a change re-syncs the playlist. */
    private var lastPlaylistVersion: Int? = null
    /** OBS `error_number` last seen, so a new error (not one already on screen) surfaces no
     *  more than once. Null until the first number arrives, so that one is never shown. */
    private var obsErrorSeen: Int? = null
    /** Playback loop; cancelled when the connection is lost. */
    private var videoJob: Job? = null
    internal val cache = LibraryCache(application)
    internal val images = ImageStore(application)
    private val settings = Settings(application)

    /** Demo mode: no target and the "demo" offline key. */
    private val demo = target == null && offlineKey == DemoLibrary.KEY
    private val bibleStore = BibleChapterStore(application)

    /** The last loaded library snapshot. */
    internal var snapshot: LibrarySnapshot? = null

    // The server's playlist, kept while the sync prompt asks which side wins.
    private var heldServerPlaylist: List<MediaItem> = emptyList()
    /** Keys of the libraries for which the send-songs prompt was answered "No"; kept in memory only. */
    private val songSendDeclined: MutableSet<String> = mutableSetOf()
    private val songConflicts = ArrayDeque<SongConflict>()

    internal val _state = MutableStateFlow(
        RemoteUiState(
            serverName = target?.displayName ?: "",
            refreshSeconds = settings.refreshSeconds,
            groupMediaByKey = settings.groupMediaByKey,
            sharePlaylists = settings.sharePlaylists,
            demo = demo,
            projectOffline = settings.projectOffline
        )
    )
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    /** Open song editor; null when closed. */
    var songEditor by mutableStateOf<SongEditor?>(null)
        private set

    @JvmName("openSongEditor")
    private fun setSongEditor(editor: SongEditor?) {
        songEditor = editor
    }

    /** Serializes song sends. */
    internal val songSendLock = Mutex()

    /** One-shot user notices. */
    internal val _messages = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = _messages.asStateFlow()

    /** Wakes the refresh loop. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** Servers the user declined, by URL, with the time they were declined. */
    private val declined = mutableMapOf<String, Long>()
    /** Last server we were connected to; present after a connection loss. */
    private var autoReconnect: ServerTarget? = null

    private var connectJob: Job? = null

    init {
        connectJob = viewModelScope.launch {
            val t = target
            val loaded = when {
                // A demo library that fails to load becomes null, so demo mode starts with no
                // snapshot rather than crashing.
                demo -> runCatching { DemoLibrary.load(getApplication<Application>()) }.getOrNull()
                t == null -> cache.load(offlineKey)
                else -> cache.loadFor(t.url, t.machineName) ?: run {
                    // No per-host cache: fall back to the shared song and playlist cache.
                    val songs = cache.songs()
                    val shared = cache.sharedPlaylist()
                    // Returns null when both caches are empty, so the screen shows loading instead
                    // of an empty library.
                    if (songs.isEmpty() && shared.isEmpty()) null
                    else LibrarySnapshot(
                        serverUrl = t.url,
                        serverName = t.name,
                        machineName = t.machineName,
                        0L,
                        playlist = shared,
                        songs = songs
                    )
                }
            }
            // Nothing usable in the cache: the user sees a loading state until the live connection
            // delivers data.
            if (loaded != null) applySnapshot(loaded)
            _state.update { it.copy(loading = snapshot == null && t != null) }
            if (t != null) connect(t) else _state.update {
                it.copy(
                    connection = Connection.Offline,
                    serverName = snapshot?.sourceName ?: "",
                )
            }
        }
        viewModelScope.launch {
            // Wi-Fi changes: a loss drops the connection, a return wakes the reconnect sweep.
            LanNetwork.available.collect(ConnectionCollector(this@RemoteViewModel))
        }
    }

    val slideImages = object : SlideImages {
        /** Loads through the api only while online. */
        override suspend fun load(source: String): File? = images.get(source, api.takeIf { _state.value.online })
        override fun cached(source: String): File? = images.cached(source)
    }

    /** One sync step; returns false only when the connection was lost. */
    private suspend fun syncTick(): Boolean {
        // With no api yet, the tick still counts as connected.
        val api = api ?: return true
        try {
            var updated = true
            if (hasStateEndpoint != false) {
                try {
                    val live = api.getLiveState()
                    hasStateEndpoint = true
                    applyObs(live.obs, errorShown = false)
                    _state.update {
                        it.copy(
                            blanked = live.blanked,
                            canBlank = live.canBlank,
                            cameraShown = live.cameraShown,
                        )
                    }
                    followPlaylist(api, live.playlistVersion)
                    val sig = live.signature
                    // Refresh the active item only when the signature differs from the previous
                    // tick's.
                    updated = sig != lastLiveSignature
                    lastLiveSignature = sig
                } catch (e: HttpStatusException) {
                    // Any status other than 404 goes to the outer handler, which keeps the
                    // connection counted as up.
                    if (e.code != 404) throw e
                    // After a 404 the live state is never requested again, and the active item is
                    // refreshed on every tick instead.
                    hasStateEndpoint = false
                    updated = true
                }
            }
            if (updated) refreshActive(selectTab = false)
            val current = _state.value.current
            // Offline, nothing current, or a preview: skip the position and camera steps.
            if (!_state.value.online || current == null || current.preview) return true

            if (current.type == MediaType.Video) {
                val position = api.getVideoPosition()
                // A zero duration keeps the previous position.
                if (position.duration > 0.0) _state.update { it.copy(video = position) }
            }
            val liveView = current.item.items.indices.any { current.isLiveView(it) }
            if (liveView) {
                _state.update { it.copy(viewStamp = System.currentTimeMillis()) }
            }
            if (current.liveSlideHasCamera && _state.value.cameraShown) {
                captureCamera()
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpStatusException) {
            // The presenter answered, so the connection is still up.
            return true
        } catch (e: IOException) {
            // Connection lost.
            return false
        } catch (_: Exception) {
            return true
        }
    }

    private suspend fun followPlaylist(api: PresenterApi, playlistVersion: Int) {
        if (playlistVersion < 0) return
        val before = lastPlaylistVersion
        // A null last version means nothing has been followed yet, so the first version always
        // fetches.
        if (before != null && playlistVersion == before) return
        val snap = snapshot ?: return
        // Never follow the PC's playlist while a sync prompt is waiting or local
        // playlist changes are still unsynced.
        if (_state.value.syncPrompt != null) return
        if (snap.playlistChangedOffline) return
        val items = api.getList(LibraryTab.Playlist)
        // The version is recorded before the re-check, so a discarded reply is not fetched again
        // for the same version.
        lastPlaylistVersion = playlistVersion
        val now = snapshot ?: return
        // getList suspends, so the snapshot, sync prompt or offline edits may have changed
        // meanwhile; a reply for an older library or one that arrives after local edits is
        // dropped.
        if (now.key != snap.key || _state.value.syncPrompt != null
            || now.playlistChangedOffline
        ) return
        // An identical list is not replaced, which avoids a needless follow-up block load.
        if (now.playlist.map { it.item } == items) return
        replacePlaylist(items)
        viewModelScope.launch { prefetchPlaylistImages(this@RemoteViewModel, api, items) }
    }

    /** Poll interval in seconds, clamped to 2-60. */
    fun setRefreshSeconds(seconds: Int) {
        // For example, 1 becomes 2 and 90 becomes 60.
        val clamped = seconds.coerceIn(MIN_REFRESH_SECONDS, MAX_REFRESH_SECONDS)
        settings.refreshSeconds = clamped
        _state.update { it.copy(refreshSeconds = clamped) }
        // Wakes the poller so the new interval applies without waiting out the old one.
        wake.trySend(Unit)
    }

    fun setGroupMediaByKey(byKey: Boolean) {
        settings.groupMediaByKey = byKey
        _state.update { it.copy(groupMediaByKey = byKey) }
    }

    fun setSharePlaylists(share: Boolean) {
        settings.sharePlaylists = share
        _state.update { it.copy(sharePlaylists = share) }
        // Saved only outside demo and once a snapshot has a nonzero update time.
        if (!demo) snapshot?.takeIf { it.updatedAt > 0L }?.let(::save)
    }

    fun setSecondScreen(name: String?) {
        _state.update { it.copy(secondScreen = name) }
        endProjectionIfStopped()
    }

    fun setProjectOffline(on: Boolean) {
        settings.projectOffline = on
        _state.update { it.copy(projectOffline = on) }
        endProjectionIfStopped()
    }

    /** Turning projection off must leave the current item usable right away, so the
     *  local flag is cleared on both the state and the current item. */
    private fun endProjectionIfStopped() {
        _state.update { st ->
            val c = st.current
            if (!st.standalone && c != null && c.local)
                st.copy(current = c.copy(local = false)) else st
        }
    }

    private suspend fun captureCamera() {
        val active = api ?: return
        val c = _state.value.current ?: return
        val item = c.item.items.getOrNull(c.selectedIndex) ?: return
        // Only try when online and the live slide has a camera.
        if (!_state.value.online || !c.liveSlideHasCamera) return
        // Fetch off the Main thread, then re-check the selection before showing it.
        val img = runCatching {
            withContext(Dispatchers.Default) { captureCameraFrame(active, item) }
        }.getOrNull() ?: return
        val now = _state.value.current ?: return
        if (now.item.key == c.item.key && now.selectedIndex == c.selectedIndex)
            _state.update { it.copy(cameraFrame = img) }
    }

    /** Give the PC a moment to reconfigure, then fetch a camera frame. */
    internal fun captureCameraSoon() {
        viewModelScope.launch {
            delay(CAMERA_SETTLE_MS)
            val c = _state.value.current ?: return@launch
            if (c.liveSlideHasCamera && _state.value.cameraShown) captureCamera()
            // Bump the update time so live-view slides of the current item redraw.
            if (c.item.items.indices.any { c.isLiveView(it) }) _state.update {
                it.copy(viewStamp = System.currentTimeMillis())
            }
        }
    }

    /** Cancels all work running in the view model's scope, such as polling. */
    fun disconnect() {
        // cancelChildren stops the running jobs but keeps the scope alive, so later launches still
        // run; cancelling the scope itself would not.
        viewModelScope.coroutineContext.cancelChildren()
    }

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
                    autoReconnect != null -> RECONNECT_SWEEP_MS
                    else -> SWEEP_INTERVAL_MS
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
                current = state.current?.copy(preview = true),
                autoPlay = false,
                video = null,
                reconnectingTo = target.displayName,
                canReconnect = true,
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

    /**
     * Null while offline, even if an api object still exists.
     */
    fun viewUrl(stamp: Long): String? =
        api?.takeIf { _state.value.online }?.viewUrl(stamp)

    /**
     * Picks the server to connect to: the known endpoint among the discovered ones first,
     * then one the cached library came from, then the known endpoint if it answers,
     * and finally any discovered server.
     */
    private suspend fun findServer(): FoundServer? {
        val now = System.currentTimeMillis()
        val snap = snapshot
        var offEndpoint = snap?.serverUrl ?: target?.url
        val offName = snap?.sourceName ?: target?.displayName

        // A declined server is skipped for ten minutes.
        fun allowed(url: String): Boolean {
            val declinedAt = declined[url] ?: return true
            return now - declinedAt > DECLINE_SNOOZE_MS
        }

        val found = runCatching { discover(SWEEP_LISTEN_MS) }.getOrNull().orEmpty().map {
            ServerTarget(it.baseUrl, it.name, it.machineName)
        }.filter { server -> allowed(server.url) }

        fun endpointMatch(server: ServerTarget): Boolean =
            server.url == offEndpoint &&
                (snap == null || snap.isFrom(server.url, server.machineName))

        // Discovery failure counts as finding nothing. With a cached library, a matching URL is
        // only enough if that server is also the library's source.
        found.firstOrNull(::endpointMatch)?.let { return FoundServer(it, null) }

        // Matching by machine name finds the library's source even if its URL has changed.
        if (snap?.machineName != null) {
            found.firstOrNull { snap.isFrom(it.url, it.machineName) }?.let { return FoundServer(it, null) }
        }

        // The known endpoint is probed directly only when discovery gave no match and it hasn't
        // been declined recently. The probe's one-second timeouts keep this step short.
        offEndpoint?.takeIf(::allowed)?.let { endpoint ->
            if (isReachable(endpoint)) {
                // An existing target for the same URL is kept as is. Otherwise a target is built
                // from the snapshot, with the URL as the name when the snapshot has none.
                val offline = target?.takeIf { it.url == endpoint }
                    ?: ServerTarget(endpoint, snap?.serverName ?: endpoint, snap?.machineName)
                return FoundServer(offline, null)
            }
        }

        // The previous source's name goes with the fallback server only when there was a previous
        // endpoint, so the switch to another server can be reported.
        found.firstOrNull()?.let { return FoundServer(it, offName.takeIf { offEndpoint != null }) }
        return null
    }

    /** Yes/no reachability, for the one decision discovery can't make for us. */
    internal suspend fun isReachable(url: String): Boolean =
        runCatching { PresenterApi(url, probeClient).getVolume() }.isSuccess

    fun messageShown() { _messages.value = null }

    /** Reconnects to the current server, or to the one the cached library came from. */
    fun refreshAll() {
        if (demo) {
            _messages.value = "The demo library isn't on a PC. Go back to connect to Worship Presenter."
            return
        }
        val server = target ?: snapshot?.let {
            ServerTarget(it.serverUrl, it.serverName, it.machineName)
        }
        if (server == null) {
            _messages.value = "No server to connect to"
            return
        }
        target = server
        // Cancelling first keeps a single connection attempt running.
        connectJob?.cancel()
        connectJob = viewModelScope.launch { connect(server) }
    }

    /**
     * Re-checks the server's active item right now and reflects it on the phone,
     * without waiting for the background poll.
     */
    fun refreshActiveItem() {
        if (!_state.value.online) return
        lastLiveSignature = null
        // The channel is conflated, so repeated calls before the poll wakes add up to one wake,
        // and trySend never suspends.
        wake.trySend(Unit)
    }

    fun selectTab(tab: LibraryTab) {
        _state.update { it.copy(selectedTab = tab) }
    }

    fun play(tab: LibraryTab, item: MediaItem) {
        // A local copy of the property gives the launched coroutine the same non-null value that
        // was checked below.
        val api = api
        // Standalone mode is checked first, so it never depends on being online.
        if (_state.value.standalone) {
            if (item.canShowStandalone) {
                showItem(CurrentItem(item, tab.serverTab, selectedIndex = 0, local = true))
            } else {
                _messages.value = if (item.mediaType == MediaType.Song)
                    "${item.name} only shows the camera, which needs Worship Presenter on a PC"
                else
                    "Only songs can be shown on the second screen without Worship Presenter"
            }
            return
        }
        if (!_state.value.online || api == null) {
            // A slide index of -1 marks an item the server isn't showing.
            showItem(CurrentItem(item, tab.serverTab, selectedIndex = -1, preview = true))
            return
        }
        if (isNotOnServer(item)) {
            showItem(CurrentItem(item, tab.serverTab, selectedIndex = -1, preview = true))
            _messages.value = "${item.name} isn't on ${_state.value.serverName} yet " +
                "\u2014 send your songs to it to play it"
            return
        }
        viewModelScope.launch {
            attempt("Could not play ${item.name}") { play(api, tab, item) }
        }
    }

    fun playSlide(index: Int) {
        val resolved = _state.value.current ?: return
        if (resolved.local) {
            // A local item changes slides only in standalone mode and only for an index in range;
            // otherwise the tap is ignored.
            if (_state.value.standalone && index in resolved.item.items.indices) {
                _state.update { it.copy(current = it.current?.copy(selectedIndex = index), blanked = false) }
            }
            return
        }
        // Preview items never reach the presenter.
        if (resolved.preview) return
        val active = api ?: return
        viewModelScope.launch { attempt("Could not change slide") { playSlide(active, resolved, index) } }
    }

    fun stop() {
        val active = api
        if (_state.value.online && active != null) {
            viewModelScope.launch { attempt("Could not stop") { stopAction(active) } }
        } else {
            showItem(null)
        }
    }

    /* Drive one of the presenter's OBS outputs. After each command the status poll is woken,
     * so the status row follows the state the presenter reports. */
    fun setObsStreaming(on: Boolean) =
        obsCommand(if (on) "Could not start streaming" else "Could not stop streaming") { it.setObsStreamingAction(on) }

    fun setObsRecording(on: Boolean) =
        obsCommand(if (on) "Could not start recording" else "Could not stop recording") { it.setObsRecordingAction(on) }

    fun launchObs() = obsCommand("Could not start OBS") { launchObs(it) }

    /** Adopt an OBS block: overlay it on the shared state and surface a new last error. */
    internal fun applyObs(obs: ObsState?, errorShown: Boolean) {
        // A negative number means there is no last error.
        if (obs != null && obs.errorNumber >= 0) {
            val seen = obsErrorSeen
            // Only a number above the last one seen raises a message, and only when no other error
            // was shown in the same pass. With seen = 3, a 4 shows its text once and a second 4
            // shows nothing.
            if (seen != null && obs.errorNumber > seen && !errorShown) {
                obs.error?.let { _messages.value = it }
            }
            // The number is recorded even when nothing is shown, so the first one only sets the
            // baseline.
            obsErrorSeen = obs.errorNumber
        }
        _state.update { it.copy(obs = obs) }
    }

    /** Fire one OBS-output command at the presenter, then wake the status poll. */
    private fun obsCommand(failure: String, command: suspend (PresenterApi) -> ObsCommandResult) {
        val active = api ?: return
        if (!_state.value.online) return
        viewModelScope.launch {
            attempt(failure) { obsCommand(command, active, failure) }
            // The poll is woken even when the command failed, so the status row still refreshes.
            wake.trySend(Unit)
        }
    }

    /** Blank or restore the audience screen. Optimistic: the toggle flips at once and is rolled
     *  back when the presenter command fails. */
    fun setBlanked(on: Boolean) {
        // While projecting, blanking stays local and no presenter command is sent.
        if (_state.value.projecting) {
            _state.update { it.copy(blanked = on) }
            return
        }
        val active = api ?: return
        if (!_state.value.online) return
        _state.update { it.copy(blanked = on) }
        viewModelScope.launch {
            val ok = attempt(if (on) "Could not blank the screens" else "Could not show the slide") {
                setBlankedBody(active, on)
            }
            // Rolls back to the opposite of the requested value, not to whatever was held before
            // the tap.
            if (!ok) _state.update { it.copy(blanked = !on) }
        }
    }

    /** Toggle auto advance on the presenter. */
    fun toggleLoop() {
        val active = api ?: return
        viewModelScope.launch { attempt("Could not toggle auto advance") { toggleLoopAction(active) } }
    }

    /** Adopt the volume at once, then send it to the presenter. */
    fun setVolume(level: Float) {
        val active = api ?: return
        // Unlike blanking, the volume is not rolled back when sending fails.
        _state.update { it.copy(volume = level) }
        viewModelScope.launch { attempt("Could not set volume") { setVolumeAction(active, level) } }
    }

    /** Change the media zoom level. */
    fun setZoom(level: Float) {
        val server = api ?: return
        // The new zoom shows at once, before the server answers.
        _state.update { it.copy(zoom = level) }
        viewModelScope.launch {
            // The camera is captured again only after the server accepted the zoom.
            if (attempt("Could not set zoom") { setZoomAction(server, level) }) {
                captureCameraSoon()
            }
        }
    }

    /** Seek the playing video to a time in seconds. */
    fun seekVideo(seconds: Float) {
        val server = api ?: return
        // With no video loaded, video stays null.
        _state.update { state ->
            state.copy(video = state.video?.copy(position = seconds.toDouble()))
        }
        viewModelScope.launch { attempt("Could not seek") { seekVideoBody(server, seconds) } }
    }

    /** Ask the server to change a display set's screen. */
    fun setDisplay(displaySet: Int, screen: String) {
        val server = api ?: return
        viewModelScope.launch {
            attempt("Could not change display") {
                setDisplayAction(server, displaySet, screen)
            }
        }
    }

    /** Add an item to the playlist — or, offline, queue the edit. */
    fun addToPlaylist(tab: LibraryTab, item: MediaItem) {
        val server = api
        // While online, media the server lacks is refused with a message rather than queued, so it
        // is never sent as an edit.
        if (_state.value.online && isNotOnServer(item)) {
            // The server can't add media it doesn't have yet.
            _messages.value = "${item.name} isn't on ${_state.value.serverName} yet — send your songs to it first"
            return
        }
        // A pending sync prompt routes edits to the offline queue even when online.
        if (_state.value.online && server != null && _state.value.syncPrompt == null) {
            viewModelScope.launch {
                attempt("Could not add ${item.name} to the playlist") {
                    addItemToPlaylist(server, tab, item)
                }
            }
            return
        }
        editOffline { it + PlaylistEntry(item, tab.serverTab) }
        _messages.value = "Added ${item.name} to the playlist (offline)"
    }

    /** Load a Bible chapter from the local store, or fetch and store it while online. */
    suspend fun loadBibleChapter(bible: BibleIndex, book: BibleBook, chapter: Int): BibleChapter? {
        // Stored chapters are keyed by the library, so without a snapshot nothing is read or
        // fetched.
        val libraryKey = snapshot?.key ?: return null

        // Served from the local store when cached.
        bibleStore.get(libraryKey, bible.name, book.osis, chapter)?.let { return it }
        // Offline or unconnected, a chapter missing from the store yields null.
        val server = api?.takeIf { _state.value.online } ?: return null

        return try {
            val fetched = server.getBibleChapter(bible.name, book.osis, chapter)
            // If the store write fails, the fetched chapter is dropped and null returned.
            bibleStore.put(libraryKey, fetched)
            fetched
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return null
        }
    }

    fun addBiblePassage(
        bible: BibleIndex,
        book: BibleBook,
        chapter: Int,
        from: Int,
        to: Int,
        layout: SlideLayout,
        verses: List<BibleVerse>?
    ) {
        val reference = BiblePassages.reference(book, chapter, from, to)
        // Only the selected verse range is sent along when the verses were loaded locally.
        val item = BiblePassages.item(
            reference,
            bible.name,
            layout,
            verses?.filter { it.number in from..to }
        )
        val api = api
        // Server edits are used only while online with an API and no pending sync prompt;
        // otherwise the change is made locally.
        if (_state.value.online && api != null && _state.value.syncPrompt == null) {
            viewModelScope.launch {
                attempt("Could not add $reference to the playlist") {
                    addBiblePassageToPlaylist(api, item, reference, bible)
                }
            }
            return
        }
        editOffline { it + PlaylistEntry(item, BIBLES_TAB) }
        _messages.value = "Added $reference to the playlist (offline)"
    }

    fun removeFromPlaylist(index: Int) {
        val entry = snapshot?.playlist?.getOrNull(index) ?: return
        val api = api
        if (_state.value.online && api != null && _state.value.syncPrompt == null) {
            viewModelScope.launch {
                attempt("Could not remove ${entry.item.name}") {
                    removeFromPlaylist(api, index, entry)
                }
            }
            return
        }
        editOffline {
            val list = it.toMutableList()
            list.removeAt(index)
            list
        }
    }

    fun movePlaylistItem(from: Int, to: Int) {
        val snapshot = snapshot
        // Moving an item onto its own place does nothing, and out-of-range indexes are ignored.
        if (snapshot == null || from == to || from < 0) return
        if (from >= snapshot.playlist.size || to < 0 || to >= snapshot.playlist.size) return
        val moved = snapshot.playlist.toMutableList()
        // The item is taken out before it is reinserted, so `to` indexes the shortened list;
        // [A,B,C] moving 0 to 2 gives [B,C,A].
        moved.add(to, moved.removeAt(from))
        val api = api
        // Once the playlist has offline edits, moves stay local so the server order cannot
        // overwrite them before the sync prompt is answered.
        if (_state.value.online && api != null && _state.value.syncPrompt == null &&
            !snapshot.playlistChangedOffline
        ) {
            val previous = snapshot.playlist
            // Show the new order at once; the server call below confirms or reverts it.
            save(snapshot.copy(playlist = moved))
            viewModelScope.launch { movePlaylistItem(api, moved, to, previous) }
            return
        }
        editOffline { moved }
    }

    /**
     * Answers the playlist sync prompt: either take the server's playlist, or upload this
     * device's playlist over it. A failed upload brings the prompt back.
     */
    fun resolvePlaylistSync(upload: Boolean) {
        val prompt = _state.value.syncPrompt ?: return
        val local = snapshot ?: return
        if (!upload) {
            // Taking the server's side needs no network call, since its playlist was held when the
            // prompt opened.
            replacePlaylist(heldServerPlaylist)
            _state.update { it.copy(syncPrompt = null) }
            return
        }
        val api = api ?: return
        _state.update { it.copy(syncPrompt = prompt.copy(busy = true)) }
        viewModelScope.launch {
            try {
                // Songs are sent before the playlist is set; names the server still could not
                // match come back in `result.skipped`.
                sendPlaylistSongs(api, local)
                val result = api.setPlaylist(local.playlist)
                replacePlaylist(result.playlist)
                _state.update { it.copy(syncPrompt = null) }
                _messages.value = if (result.skipped.isEmpty()) {
                    "Playlist uploaded to ${prompt.serverName}"
                } else {
                    "Playlist uploaded; not found on ${prompt.serverName}: ${result.skipped.joinToString()}"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled scope is never
                // reported as a failed upload.
                throw e
            } catch (e: HttpStatusException) {
                // Restoring the captured prompt clears the uploading flag and lets the user choose
                // again.
                _state.update { it.copy(syncPrompt = prompt) }
                // A 404 is taken to mean the server cannot accept playlist uploads.
                _messages.value = if (e.code == 404) {
                    "This version of Worship Presenter cannot accept playlist uploads. Update it, or use the server's playlist."
                } else {
                    "Upload failed: ${e.message}"
                }
            } catch (e: Exception) {
                _state.update { it.copy(syncPrompt = prompt) }
                _messages.value = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** Sends the playlist's songs that the server does not have yet. */
    private suspend fun sendPlaylistSongs(api: PresenterApi, local: LibrarySnapshot) {
        val songs = LibrarySync.songsToSend(local.playlist, local.songs, local.serverSongKeys)
        if (songs.isEmpty()) return
        try {
            api.addSongs(songs)
        } catch (e: HttpStatusException) {
            // A 404 ends the send quietly, without re-reading the server keys. Any other HTTP
            // error propagates to the caller.
            if (e.code == 404) return
            throw e
        }
        // The server store has just grown: pick up the new keys.
        val fresh = api.getSongs()
        // Reads the current snapshot, not local, since it may have changed during the calls.
        snapshot?.let { save(withServerSongs(it, fresh)) }
    }

    /**
     * Offers to send the songs the server is missing, or says that it
     * already has them all. Does nothing while offline.
     */
    fun offerSendSongs() {
        val s = snapshot ?: return
        if (!_state.value.online) return
        val missing = s.songsMissingOnServer().size
        if (missing == 0) {
            _messages.value = "${_state.value.serverName} already has all your songs"
            return
        }
        _state.update { it.copy(sendSongsPrompt = SendSongsPrompt(it.serverName, missing)) }
    }

    /** The send-songs prompt's answer: "No" remembers the refusal for this
     *  library and closes the prompt; "Yes" marks the prompt as sending and
     *  sends the songs in the background. */
    fun resolveSendSongs(send: Boolean) {
        val prompt = _state.value.sendSongsPrompt ?: return
        val s = snapshot ?: return
        if (!send) {
            songSendDeclined += s.key
            _state.update { it.copy(sendSongsPrompt = null) }
            return
        }
        val api = api ?: return
        _state.update { it.copy(sendSongsPrompt = prompt.copy(busy = true)) }
        viewModelScope.launch { SendSongsJob(api, s, this@RemoteViewModel, prompt)() }
    }

    /** Opens the editor on an existing song, optionally showing an error. */
    fun editSong(song: MediaItem, error: String? = null) {
        if (demo) {
            _messages.value = "Songs in the demo library can't be changed"
            return
        }
        val draft = SongDraft.from(song)
        setSongEditor(SongEditor(song, draft, draft, error))
    }

    /** Opens the editor on a new, empty song. */
    fun newSong() {
        if (demo) {
            _messages.value = "Songs can't be added to the demo library"
            return
        }
        val draft = SongDraft()
        setSongEditor(SongEditor(null, draft, draft))
    }

    fun updateSongDraft(change: (SongDraft) -> SongDraft) {
        // Any change clears the error. With no editor open this passes null and the editor stays
        // closed.
        setSongEditor(songEditor?.let { it.copy(draft = change(it.draft), error = null) })
    }

    /** Saves the open editor's draft. Closes the editor on success, otherwise
     *  keeps it open with the error. */
    fun saveSongEditor() {
        val editor = songEditor ?: return
        val error = saveSong(editor.original, editor.draft.toMediaItem(editor.original))
        // On failure the editor stays open with the draft and the error, so nothing typed is lost.
        setSongEditor(if (error == null) null else editor.copy(error = error))
    }

    fun closeSongEditor() {
        setSongEditor(null)
    }

    /**
     * Checks and saves an edited or new song. Returns an error message, or
     * null once the song is accepted. An accepted song goes into the library
     * and the open song at once, then into the cache and, when online, to the PC.
     */
    fun saveSong(original: MediaItem?, edited: MediaItem): String? {
        if (demo) return "Songs in the demo library can't be changed"
        if (edited.name.isBlank()) return "Give the song a name"
        // Keys by the original song when there is one, so a rename updates the existing entry
        // instead of adding a second one.
        val editedKey = original?.let { songKey(it) } ?: songKey(edited)
        // A song never clashes with its own original key, so re-saving a song under the same name
        // is allowed.
        val clash = _state.value.lists[LibraryTab.Songs].orEmpty().any {
            songKey(it) == songKey(edited) && songKey(it) != original?.let(::songKey)
        }
        if (clash) return "There is already a song called ${edited.name.trim()}"

        snapshot?.let { applySnapshot(it.withSong(editedKey, edited)) }
        // Update the open song if it is this one, keeping the selection within its items.
        _state.update { state ->
            val current = state.current
            // Only a preview or local copy of this same song is replaced; anything else on screen
            // is left as it is.
            if (current == null || !(current.preview || current.local) ||
                current.item.mediaType != MediaType.Song || songKey(current.item) != editedKey
            ) {
                state
            } else {
                state.copy(
                    current = current.copy(
                        item = edited,
                        selectedIndex = current.selectedIndex.coerceAtMost(edited.items.lastIndex),
                    )
                )
            }
        }
        // Captured before the launch so the background save uses the connection and library at the
        // moment of saving. Offline, machine is null and the edit is only cached.
        val connected = if (_state.value.online) api else null
        val machine = if (connected != null) snapshot?.key else null
        val serverName = _state.value.serverName
        // Not cancelled with the view model, so the save always completes.
        viewModelScope.launch(NonCancellable) {
            cache.saveSong(original, edited, machine)
            // Without a connection the edit stays in the cache. The message mentions a later send
            // only if edits are still pending.
            if (connected == null || machine == null) {
                val pending = cache.hasPendingSongEdits()
                _messages.value = "${edited.name} saved" +
                    if (pending) ". It will be sent to the PC when you connect" else ""
                return@launch
            }
            val sent = sendSongEdits(connected, machine, serverName)
            // Song keys are refreshed only after the edits were sent.
            if (sent) refreshSongs(connected, machine)
        }
        return null
    }

    /**
     * Send each pending edit for the connected machine in order, then report the
     * outcome. Each edit is sent on its own so one bad edit (say, a name that is
     * already taken on the PC) does not block the rest. An edit is kept if it was not
     * sent; the next sync tries it again.
     *
     * An edit the PC refused because the song changed there meanwhile comes back with
     * [SongUpdateResult.conflict] set and is queued as a conflict.
     * Returns whether any edit was saved.
     */
    private suspend fun sendSongEdits(
        api: PresenterApi,
        machine: String,
        serverName: String
    ): Boolean = songSendLock.withLock {
        val edits = cache.pendingSongEdits(machine)
        // With nothing pending, the last message is left as it was.
        if (edits.isEmpty()) return@withLock false

        val saved = mutableListOf<String>()
        val refused = mutableListOf<String>()
        var reported = false
        for (edit in edits) {
            try {
                val result = api.updateSong(edit.before, edit.song)
                val serverCopy = result.song
                // A conflict is queued only when the PC returned its own copy to compare against.
                if (result.conflict && serverCopy != null) {
                    // The song changed on the PC meanwhile.
                    queueSongConflict(
                        SongConflict(edit, machine, serverName, serverCopy)
                    )
                } else {
                    // An edit is marked sent only after the PC accepted it, so an edit that fails
                    // stays queued.
                    cache.songEditSent(machine, edit.editId, edit.song)
                    saved += edit.song.name
                }
            } catch (e: CancellationException) {
                // Rethrown before the catch-all below so that coroutine cancellation is not
                // reported as a failed send.
                throw e
            } catch (e: HttpStatusException) {
                if (e.code == 404) {
                    // The running app predates song editing.
                    _messages.value = "Update Worship Presenter on $serverName " +
                        "to send it songs edited here. They are saved on this device."
                    reported = true
                    // Later edits are not tried, and since songEditSent was never called for them
                    // they stay pending.
                    break
                }
                // The PC refused this song: keep it to try again and name it in the report.
                refused += edit.song.name
            } catch (e: Exception) {
                _messages.value =
                    "Could not send song changes to $serverName: " +
                        (e.message ?: e.javaClass.simpleName) +
                        ". They will be sent next time."
                reported = true
                break
            }
        }
        // A message set before a break replaces the report of songs saved earlier in this run.
        if (!reported) {
            if (refused.isNotEmpty()) {
                // Name the songs that could not be saved.
                _messages.value = "$serverName could not save " +
                    refused.joinToString() +
                    ": is a song file of that name already in its songs folder? " +
                    "It will be tried again next time."
            } else if (saved.size == 1) {
                _messages.value = "${saved.single()} saved on $serverName"
            } else if (saved.isNotEmpty()) {
                _messages.value = "${plural(saved.size, "song")} saved on $serverName"
            }
        }
        // This is true even when other edits were refused or the loop stopped early.
        saved.isNotEmpty()
    }

    /** Refresh the snapshot for [machine] with the songs the server has now. */
    internal suspend fun refreshSongs(api: PresenterApi, machine: String) {
        // A failed fetch leaves the snapshot as it was, with no error shown.
        val songs = runCatching { api.getSongs() }.getOrNull() ?: return
        val current = snapshot ?: return
        // The snapshot may have switched to another machine while the request ran. Merging these
        // songs into it would mix two libraries.
        if (current.key != machine) return
        save(withServerSongs(current, songs))
    }

    /** Queue [conflict], replacing any earlier one for the same edit, and show it if no prompt is open. */
    private fun queueSongConflict(conflict: SongConflict) {
        // A newer conflict for the same machine and edit replaces the older one and moves to the
        // back of the queue.
        songConflicts.removeAll { it.machine == conflict.machine && it.send.editId == conflict.send.editId }
        songConflicts.addLast(conflict)
        showNextSongConflict()
    }

    private fun showNextSongConflict() {
        // Only one prompt is shown at a time. The rest wait in the queue until markConflictHandled()
        // clears this one.
        if (_state.value.songConflict != null) return
        val next = songConflicts.firstOrNull() ?: return
        val renamed = next.send.before
        val name = next.send.song.name
        val server = next.serverName
        // There are three cases. A song that is new here collides with a server name, a rename
        // here collides with a server name, or both sides edited the same song.
        val detail =
            if (renamed == null) "$server already has a different song called ${next.pcSong.name}."
            else if (next.nameTaken) "You renamed ${renamed.name} to $name here, but $server already has a different song called ${next.pcSong.name}."
            else "$name has also been changed on $server since this device last had it."
        _state.update {
            it.copy(songConflict = SongConflictPrompt(name, server, detail, next.nameTaken))
        }
    }

    fun resolveSongConflict(choice: SongConflictChoice) {
        val prompt = _state.value.songConflict ?: return
        // The prompt on screen always belongs to the head of the queue, because
        // showNextSongConflict shows the head and markConflictHandled() removes it.
        val conflict = songConflicts.firstOrNull() ?: return
        // A resolution is already in flight for this prompt, so a second tap is ignored rather
        // than sending the choice twice.
        if (prompt.busy) return

        viewModelScope.launch { resolveSongConflictBody(choice, conflict, prompt) }
    }

    /** Drop the handled conflict, close its prompt and show the next one. */
    internal fun markConflictHandled() {
        songConflicts.removeFirstOrNull()
        _state.update { it.copy(songConflict = null) }
        showNextSongConflict()
    }

    /** Fold freshly fetched server songs into [s], merged with the cached songs. */
    internal suspend fun withServerSongs(s: LibrarySnapshot, serverSongs: List<MediaItem>): LibrarySnapshot {
        val cached = cache.songs()
        val (songs, ids) = LibrarySync.mergeSongs(serverSongs, cached)
        // updatedAt is set to the time of this merge, not the server's time.
        return s.copy(updatedAt = System.currentTimeMillis(), songs = songs, serverSongKeys = ids)
    }

    /**
     * Connect to a server: send pending song edits, fetch the library, compare it
     * against the cache and update the UI state. [quiet] skips the error toasts and
     * shows a "Reconnected" notice instead; auto-reconnect passes it.
     */
    private suspend fun connect(server: ServerTarget, quiet: Boolean = false) {
        if (!LanNetwork.isAvailable) {
            _state.update {
                it.copy(
                    connection = Connection.Offline,
                    serverName = server.displayName,
                    reconnectingTo = null,
                    canReconnect = true,
                    loading = false,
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
                serverName = server.displayName,
            )
        }
        try {
            // Media and audio are fetched in parallel. If either fails, the scope cancels the
            // other and the exception reaches the catch below. A failing server-info call only
            // yields null.
            val (fetched, info) = coroutineScope { loadLibraryWithInfo(this, client) }

            // Learn the machine name (cache key).
            val machine = info?.machine.orEmpty().ifBlank { server.machineName }
            val named = server.copy(machineName = machine)
            // The target is replaced only if it still points at this URL, so a server picked
            // meanwhile is not overwritten.
            target?.let { current -> if (current.url == server.url) target = named }
            settings.remember(RememberedServer(named.url, named.name, machine))
            _state.update { it.copy(serverName = named.displayName, songConflict = null) }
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
                phone = cachedPlaylist,
                agreed = cachedSnap?.agreedPlaylist,
                server = serverPlaylist
            )
            // On a conflict the cached playlist and the previous agreed list are kept. The
            // server's list is held for the sync prompt.
            val conflicted = diff != null
            val fresh = LibrarySnapshot(
                serverUrl = named.url,
                serverName = named.name,
                machineName = machine,
                updatedAt = System.currentTimeMillis(),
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
            viewModelScope.launch { refreshBibles(this@RemoteViewModel, merged, client) }
            viewModelScope.launch { prefetchConnectedImages(this@RemoteViewModel, merged, client) }
            // Cleared only after a successful fetch, so a failed attempt keeps the server for
            // re-joining.
            autoReconnect = null
            _state.update {
                it.copy(
                    connection = Connection.Online,
                    reconnectingTo = null,
                    loading = false,
                    current = it.current?.takeIf { current -> !current.local },
                    sendSongsPrompt = null,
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
            attempt { refreshAfterConnect(conflicted, client) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stopAutoPlay()
            videoJob?.cancel()
            _state.update {
                it.copy(
                    connection = Connection.Offline,
                    reconnectingTo = null,
                    canReconnect = true,
                    loading = false,
                    current = it.current?.takeIf { current -> current.preview || current.local }
                )
            }
            if (!quiet) _messages.value =
                "Could not reach ${server.displayName}${if (snapshot != null) " — showing the saved library" else ""}"
        }
    }

    /** Stores [s] as the local copy and pushes its lists, bibles and sync
     *  information into the UI state. */
    private fun applySnapshot(s: LibrarySnapshot) {
        snapshot = s
        _state.update {
            // An updatedAt of zero or less becomes null.
            it.copy(
                lists = s.lists(),
                bibles = s.bibles,
                savedAt = s.updatedAt.takeIf { time -> time > 0L },
                savedFrom = s.sourceName,
                playlistChangedOffline = s.playlistChangedOffline,
                songsNotOnServer = s.songsMissingOnServer().mapTo(HashSet()) { item -> songKey(item) },
            )
        }
    }

    /** A song the server does not have. */
    private fun isNotOnServer(item: MediaItem): Boolean =
        item.mediaType == MediaType.Song && songKey(item) in _state.value.songsNotOnServer

    /** Applies [change] to the local playlist and saves the result. */
    private fun editOffline(change: (List<PlaylistEntry>) -> List<PlaylistEntry>) {
        // An edit made before any snapshot is loaded is dropped.
        val current = snapshot ?: return
        save(current.copy(playlist = change(current.playlist)))
    }

    /** Replaces the local playlist with [items], records the save time and the
     *  items' identity keys, and saves the result. */
    internal fun replacePlaylist(items: List<MediaItem>) {
        val current = snapshot ?: return
        save(
            current.copy(
                playlist = items.map { PlaylistEntry(it) },
                updatedAt = System.currentTimeMillis(),
                agreedPlaylist = items.map { it.identityKey },
            ),
        )
    }

    /** Shows [s] right away and persists it in the background; failures while
     *  persisting are ignored. */
    internal fun save(s: LibrarySnapshot) {
        if (demo) {
            // In demo mode the playlist's own keys are recorded as synced, and it is saved through
            // DemoLibrary instead of the cache.
            val local = s.copy(agreedPlaylist = LibrarySync.keys(s.playlist))
            applySnapshot(local)
            // NonCancellable lets the write finish even if viewModelScope is cancelled while it
            // runs; runCatching drops any failure, so the UI keeps the new snapshot either way.
            viewModelScope.launch(NonCancellable) {
                runCatching { DemoLibrary.savePlaylist(getApplication<Application>(), local.playlist) }
            }
            return
        }
        applySnapshot(s)
        viewModelScope.launch(NonCancellable) {
            runCatching { cache.save(s) }
        }
    }

    /** Polls the server's active tab and updates the current item, the tab and auto-play. */
    internal suspend fun refreshActive(selectTab: Boolean) {
        // With no connected API this is a no-op.
        val api = this.api ?: return
        val status = api.getActiveTab()

        val current = status.content?.let {
            CurrentItem(it, LibraryTab.serverTabFor(status.tabName), status.selectedIndex)
        }

        val serverTab = LibraryTab.fromLabel(status.tabName)
        // Both the key and the type are compared. Null to null counts as unchanged, and losing the
        // current item counts as changed.
        val currentChanged = current?.item?.key != _state.value.current?.item?.key ||
            current?.type != _state.value.current?.type

        // selectTab forces the tab even when the item is the same. A label that fromLabel cannot
        // map leaves the tab as it is.
        if ((selectTab || currentChanged) && serverTab != null) {
            _state.update { it.copy(selectedTab = serverTab) }
        }

        if (currentChanged) {
            showItem(current)
            captureCameraSoon()
        } else {
            // Same item: refresh it in place and record the sync time.
            _state.update {
                it.copy(current = current)
            }
        }

        // Mirror the server's auto-play flag.
        setAutoPlay(status.auto.isTrue())
    }

    internal suspend fun refreshLevels() {
        val api = this.api ?: return
        val volume = api.getVolume().volume.toFloat()
        val zoom = api.getZoom().zoom.toFloat()
        _state.update {
            it.copy(
                volume = volume.coerceIn(0f, 100f),
                zoom = zoom.coerceIn(1f, 3f),
            )
        }
    }

    fun showItem(current: CurrentItem?) {
        _state.update {
            it.copy(
                current = current,
                video = null,
                viewStamp = System.currentTimeMillis(),
            )
        }
        // Cancel any earlier ticker so two tickers never advance the same position twice as fast.
        videoJob?.cancel()
        // A playing (non-preview) video gets a local position ticker.
        if (current?.type == MediaType.Video && !current.preview) {
            videoJob = viewModelScope.launch { tickVideo() }
        }
        // The channel is conflated, so several changes before the receiver wakes collapse into one
        // signal.
        wake.trySend(Unit)
    }

    /** Advances the shown video's position by one second every second, up to its duration. */
    private suspend fun tickVideo() {
        while (true) {
            delay(1000L)
            _state.update { s ->
                val video = s.video
                if (video != null) {
                    // Position stops at the duration: with duration 60, position 59 becomes 60 and
                    // then stays 60.
                    s.copy(video = video.copy(position = (video.position + 1).coerceAtMost(video.duration)))
                } else {
                    // Until video details arrive the ticker leaves the state unchanged.
                    s
                }
            }
        }
    }

    fun setAutoPlay(enabled: Boolean) {
        _state.update { it.copy(autoPlay = enabled) }
    }

    fun stopAutoPlay() {
        setAutoPlay(false)
    }

    /**
     * Runs [block] and returns whether it succeeded. On failure, reports it under [failure]
     * (if given); a connection error while online also checks the server in the background.
     */
    private suspend fun attempt(failure: String? = null, block: suspend () -> Unit): Boolean {
        try {
            block()
            return true
        } catch (e: CancellationException) {
            // Cancellation must propagate, otherwise a cancelled coroutine would be reported as an
            // ordinary failure and keep running.
            throw e
        } catch (e: Exception) {
            if (failure != null) {
                _messages.value = "$failure: ${e.message ?: e.javaClass.simpleName}"
            }
            val base = api?.baseUrl?.toString()
            // Only connection-level IO errors while online start a probe; an HttpStatusException
            // does not.
            if (e is IOException && e !is HttpStatusException && base != null && _state.value.online) {
                // The probe runs in its own coroutine, so this call returns false without waiting
                // for it.
                viewModelScope.launch { probeConnection(base) }
            }
            return false
        }
    }

    /** A song to send whose slot on the server already holds [pcSong]. */
    data class SongConflict(
        val send: SongToSend,
        val machine: String,
        val serverName: String,
        val pcSong: MediaItem,
    ) {
        /** True unless the server's song is the same one this send started from. */
        val nameTaken: Boolean
            get() {
                val before = send.before
                // With no starting song, the slot always counts as taken.
                return before == null || songKey(before) != songKey(pcSong)
            }
    }

    internal companion object {
        const val BIBLES_TAB = "BiblesTab"

        const val CAMERA_SETTLE_MS = 800L

        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        const val DECLINE_SNOOZE_MS = 10L * 60 * 1000

        const val MAX_REFRESH_SECONDS = 60

        const val MIN_REFRESH_SECONDS = 2

        const val RECONNECT_SWEEP_MS = 5000L

        const val SWEEP_INTERVAL_MS = 15000L

        const val SWEEP_LISTEN_MS = 2000L

        /**
         * Same settings as the shared client, but with short timeouts (2 s connect, 3 s read), so
         * a dead host fails a probe in seconds.
         */
        val probeClient: OkHttpClient = PresenterApi.sharedClient.newBuilder()
            .connectTimeout(2L, TimeUnit.SECONDS)
            .readTimeout(3L, TimeUnit.SECONDS)
            .build()

        /**
         * plural(1, "song") gives "1 song". plural(0, "song") and plural(3, "song") give "0 songs"
         * and "3 songs".
         */
        fun plural(n: Int, noun: String): String = if (n == 1) "1 $noun" else "$n ${noun}s"
    }

    /** The single refresh loop, driven by where the app actually is:
     *  fast while visible and linked, a sparse LAN sweep while visible and
     *  unlinked, no network at all while in the background. */
    // Initializers run in declaration order, so this null assignment runs after the init block.
    private var monitorJob: Job? = null

}
