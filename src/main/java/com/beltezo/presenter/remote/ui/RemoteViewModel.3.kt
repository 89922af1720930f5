package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteViewModel(app: Application, private val demo: Boolean) : AndroidViewModel(app) {
    companion object {
        /**
         * For example, plural(0, "slide") gives "0 slides" and plural(1, "slide") gives "1 slide".
         */
        fun plural(n: Int, noun: String): String =
            if (n == 1) "1 $noun" else "$n ${noun}s"
    }

    private val settings = Settings(app)

    private val _state = MutableStateFlow(
        RemoteUiState(groupMediaByKey = settings.groupMediaByKey).let {
            if (demo) {
                buildDemoSnapshot().let { s ->
                    it.copy(
                        connected = true, snapshot = s, group = s.group,
                        playlist = s.playlist, presentations = s.presentations,
                        media = s.media, screens = s.screens,
                        secondScreen = s.secondScreen, projectOffline = s.projectOffline,
                    )
                }
            } else it
        }
    )

    /**
     * Conflated, so several wake signals before the poller reads collapse into one, and trySend
     * never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private var api: PresenterApi? = null

    private var lastPlaylistVersion: Int? = null

    private var snapshot: LibrarySnapshot? = null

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
        viewModelScope.launch { followPlaylistBlock(api, items) }
    }

    /** Poll interval in seconds, clamped to 2-60. */
    fun setRefreshSeconds(seconds: Int) {
        // For example, 1 becomes 2 and 90 becomes 60.
        val clamped = seconds.coerceIn(2, 60)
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

    fun setSecondScreen(name: String) {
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
                st.copy(current = c.copy(local = false, liveSlideHasCamera = true), local = false) else st
        }
    }

    private suspend fun captureCamera() {
        val a = api ?: return
        val c = _state.value.current ?: return
        val item = c.item.items.getOrNull(c.selectedIndex) ?: return
        // Only try when online and the live slide has a camera.
        if (!_state.value.online || !c.liveSlideHasCamera) return
        // Fetch off the Main thread, then re-check the selection before showing it.
        val img = runCatching {
            withContext(Dispatchers.Default) { captureCameraFrame(a, item) }
        }.getOrNull() ?: return
        val now = _state.value.current ?: return
        if (now.item.key == c.item.key && now.selectedIndex == c.selectedIndex)
            _state.update { it.copy(cameraPreview = img) }
    }

    /** Give the PC a moment to reconfigure, then fetch a camera frame. */
    private fun captureCameraSoon() {
        viewModelScope.launch {
            delay(800)
            val c = _state.value.current ?: return@launch
            if (c.liveSlideHasCamera && _state.value.cameraShown) captureCamera()
            // Bump the update time so live-view slides of the current item redraw.
            if (c.item.items.indices.any { c.isLiveView(it) }) _state.update {
                it.copy(updatedAt = System.currentTimeMillis())
            }
        }
    }

    /** Cancels all work running in the view model's scope, such as polling. */
    fun disconnect() {
        // cancelChildren stops the running jobs but keeps the scope alive, so later launches still
        // run; cancelling the scope itself would not.
        viewModelScope.coroutineContext.cancelChildren()
    }

}
