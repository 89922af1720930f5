package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.BibleChapterStore
import com.beltezo.presenter.remote.data.DemoLibrary
import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.ImageStore
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.Settings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/**
 * Owns the connection, the cached library snapshot and the remote UI state.
 */
class RemoteViewModel(
    application: Application,
    private var target: ServerTarget?,
    private val offlineKey: String? = null,
    /** Server discovery for the given listen time; injectable. */
    private val discover: suspend (Long) -> List<DiscoveredServer> = { DiscoveryListener().listen(it) },
) : AndroidViewModel(application) {

    internal var api: PresenterApi? = null
    private var hasStateEndpoint: Boolean? = null
    private var lastLiveSignature: String? = null
    private var lastPlaylistVersion: Int? = null
    private var obsErrorSeen: Int? = null
    private var videoJob: Job? = null
    internal val cache = LibraryCache(application)
    internal val images = ImageStore(application)
    private val settings = Settings(application)

    /** Demo mode: no target and the "demo" offline key. */
    private val demo = target == null && offlineKey == "demo"
    private val bibleStore = BibleChapterStore(application)

    /** The last loaded library snapshot. */
    internal var snapshot: LibrarySnapshot? = null

    private var heldServerPlaylist: List<MediaItem> = emptyList()
    private val songSendDeclined: MutableSet<String> = mutableSetOf()
    private val songConflicts = ArrayDeque<SongConflict>()

    internal val _state = MutableStateFlow(
        RemoteUiState(
            sourceName = target?.displayName ?: "",
            autoRefreshSeconds = settings.refreshSeconds,
            groupByKey = settings.groupMediaByKey,
            sharePlaylists = settings.sharePlaylists,
            demo = demo,
            projectOffline = settings.projectOffline
        )
    )
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    /** Open song editor; null when closed. */
    var songEditor by mutableStateOf<SongEditor?>(null)
        private set

    /** Serializes song sends. */
    internal val songSendLock = Mutex()

    /** One-shot user notices. */
    internal val _messages = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = _messages.asStateFlow()

    /** Wakes the refresh loop. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private val declined = mutableMapOf<String, Long>()
    private var autoReconnect: ServerTarget? = null

    private var connectJob: Job? = null

    init {
        connectJob = viewModelScope.launch {
            val t = target
            val loaded = when {
                // A demo library that fails to load becomes null, so demo mode starts with no
                // snapshot rather than crashing.
                demo -> kotlin.runCatching { DemoLibrary.load(getApplication<Application>()) }.getOrNull()
                t == null -> cache.load(offlineKey)
                else -> cache.loadFor(t.url, t.machineName) ?: run {
                    // No per-host cache: fall back to the shared song and playlist cache.
                    val songs = cache.songs()
                    val shared = cache.sharedPlaylist()
                    // Returns null when both caches are empty, so the screen shows loading instead
                    // of an empty library.
                    if (songs.isEmpty() && shared.isEmpty()) null
                    else LibrarySnapshot(
                        baseUrl = t.url,
                        sourceName = t.name,
                        machineName = t.machineName,
                        0L,
                        serverPlaylist = shared,
                        songs = songs
                    )
                }
            }
            // Nothing usable in the cache: the user sees a loading state until the live connection
            // delivers data.
            if (loaded != null) applySnapshot(loaded)
            _state.update { it.copy(isLoading = snapshot == null && t != null) }
            // isOffline is set only when a snapshot was loaded and this is not demo mode, so an
            // empty offline start never counts as offline browsing.
            if (t != null) connect(t) else _state.update {
                it.copy(
                    connection = Connection.Offline,
                    sourceName = snapshot?.sourceName ?: "",
                    isOffline = snapshot != null && !demo
                )
            }
        }
        viewModelScope.launch {
            LanNetwork.available.collect { up ->
                // Network lost: stop the live session's jobs.
                if (!up) {
                    // On network loss the api is closed and the video, monitor and connect jobs
                    // are cancelled. The monitor and connect handles are cleared, so a later
                    // connect starts fresh.
                    api?.close()
                    videoJob?.cancel()
                    monitorJob?.cancel()
                    monitorJob = null
                    connectJob?.cancel()
                    connectJob = null
                }
            }
        }
    }

    private val slideImages = object : SlideImages {
        /** Loads through the api only while online. */
        override suspend fun load(source: String): File? = images.get(source, api.takeIf { _state.value.online })
        override fun cached(source: String): File? = images.cached(source)
    }

    private companion object {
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

    // Initializers run in declaration order, so this null assignment runs after the init block.
    private var monitorJob: Job? = null

}
