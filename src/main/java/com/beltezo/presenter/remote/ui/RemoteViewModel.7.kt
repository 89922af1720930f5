package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleChapterStore
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var api: PresenterApi? = null
    private var snapshot: LibrarySnapshot? = null
    private val bibleStore = BibleChapterStore(application)
    private val _state = MutableStateFlow(RemoteUiState())
    private val _messages = MutableStateFlow<String?>(null)

    /** Change the media zoom level. */
    fun setZoom(level: Float) {
        val server = api ?: return
        // The new zoom shows at once, before the server answers.
        _state.update { it.copy(zoom = level) }
        viewModelScope.launch {
            // The camera is captured again only after the server accepted the zoom.
            if (attempt("Could not set zoom") { server.zoom(level) }) {
                captureCameraSoon()
            }
        }
    }

    /** Seek the playing video to a time in seconds. */
    fun seekVideo(seconds: Float) {
        val server = api ?: return
        // With no video loaded, video stays null.
        _state.update { state ->
            state.copy(video = state.video?.copy(currentTime = seconds))
        }
        viewModelScope.launch { attempt("Could not seek") { server.setVideoTime(seconds) } }
    }

    /** Ask the server to change a display set's screen. */
    fun setDisplay(displaySet: Int, screen: String) {
        val server = api ?: return
        viewModelScope.launch {
            attempt("Could not change display") {
                server.setDisplay(displaySet, screen)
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
                    server.addToPlaylist(tab.serverTab, item.displayPath)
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

        val chapterContent = try {
            val fetched = server.getBibleChapter(bible.name, book.osis, chapter)
            // If the store write fails, the fetched chapter is dropped and null returned.
            bibleStore.put(libraryKey, fetched)
            fetched
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return null
        }
        return chapterContent
    }

}
