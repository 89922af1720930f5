package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.DemoLibrary
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibrarySync
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.isTrue
import com.beltezo.presenter.remote.data.songKey
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the remote: connects to the Presenter server, keeps the library
 * snapshot, mirrors the server's current item, tab and levels, and talks
 * to [PresenterApi].
 */
class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    private val demo: Boolean
    private val cache = LibraryCache(application)

    private var api: PresenterApi? = null
    private val _state: MutableStateFlow<RemoteUiState>

    /** The local edit copy of the library. */
    private var snapshot: LibrarySnapshot? = null

    /** Stores [s] as the local copy and pushes its lists, bibles and sync
     *  information into the UI state. */
    private fun applySnapshot(s: LibrarySnapshot) {
        snapshot = s
        _state.update {
            // An updatedAt of zero or less becomes null.
            it.copy(
                lists = s.lists(),
                bibles = s.bibles,
                updatedAt = s.updatedAt.takeIf { time -> time > 0L },
                sourceName = s.sourceName,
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
                playlistSavedAt = System.currentTimeMillis(),
                playlistSyncedKeys = items.map { it.identityKey },
            ),
        )
    }

    /** Shows [s] right away and persists it in the background; failures while
     *  persisting are ignored. */
    internal fun save(s: LibrarySnapshot) {
        if (demo) {
            // In demo mode the playlist's own keys are recorded as synced, and it is saved through
            // DemoLibrary instead of the cache.
            val local = s.copy(playlistSyncedKeys = LibrarySync.keys(s.playlist))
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
            _state.update { it.copy(activeTab = serverTab) }
        }

        if (currentChanged) {
            showItem(current)
            captureCameraSoon()
        } else {
            // Same item: refresh it in place and record the sync time.
            _state.update {
                it.copy(
                    current = current,
                    lastSyncAt = System.currentTimeMillis(),
                )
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

    /**
     * plural(0, "song") gives "0 songs". Only a count of exactly 1 is singular.
     */
    companion object {
        /** "1 song" / "3 songs". */
        fun plural(count: Int, noun: String): String =
            if (count == 1) "1 $noun" else "$count ${noun}s"
    }
}
