package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.DiscoveredServer
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.PresenterApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class RemoteViewModel(
    application: Application,
    private val demo: Boolean = false,
) : AndroidViewModel(application) {

    internal var api: PresenterApi? = null
    private var lastLiveSignature: String? = null
    private var connectJob: Job? = null
    private val discover: suspend (Long) -> List<DiscoveredServer> =
        { timeoutMs -> NsdServiceDiscovery(application).discover(timeoutMs) }
    internal val _state = MutableStateFlow(RemoteUiState())
    internal val _messages = MutableStateFlow<String?>(null)
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** When each server URL was last declined, in milliseconds. */
    private val declined = mutableMapOf<String, Long>()

    val slideImages = SlideImages()

    internal var snapshot: LibrarySnapshot? = null

    /** Which server this session is now after. */
    private var target: ServerTarget? = null

    companion object {
        /** Client used only for the reachability probe. */
        val probeClient: OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .build()

        /**
         * plural(1, "song") gives "1 song", and plural(0, "song") gives "0 songs".
         */
        fun plural(n: Int, noun: String) =
            if (n == 1) "1 $noun" else "$n ${noun}s"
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
            return now - declinedAt > 600_000L
        }

        val found = runCatching { discover(2_000) }.getOrNull().orEmpty().map {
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
        _state.update { it.copy(tab = tab) }
    }

    fun play(tab: LibraryTab, item: MediaItem) {
        // A local copy of the property gives the launched coroutine the same non-null value that
        // was checked below.
        val api = api
        // Standalone mode is checked first, so it never depends on being online.
        if (_state.value.standalone) {
            if (canShowStandalone(item)) {
                showItem(CurrentItem(item, tab.serverTab, slideIndex = 0, standalone = true))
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
            showItem(CurrentItem(item, tab.serverTab, slideIndex = -1, notOnServer = true))
            return
        }
        if (isNotOnServer(item)) {
            showItem(CurrentItem(item, tab.serverTab, slideIndex = -1, notOnServer = true))
            _messages.value = "${item.name} isn't on ${_state.value.serverName} yet " +
                "\u2014 send your songs to it to play it"
            return
        }
        viewModelScope.launch {
            attempt("Could not play ${item.name}") {
                val response = when (item.mediaType) {
                    MediaType.Song -> api.showGroup(item.id)
                    MediaType.Image -> api.showImage(item.id)
                    MediaType.Video -> api.videoPlay(item.id)
                    MediaType.Batch -> api.batchPlay(item.id)
                }
                showItem(CurrentItem(item, tab.serverTab, response.slideIndex))
            }
        }
    }

}
