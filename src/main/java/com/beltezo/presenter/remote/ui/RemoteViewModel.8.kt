package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BiblePassages
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.SlideLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    private var api: PresenterApi? = null
    private var snapshot: LibrarySnapshot? = null

    // The server's playlist, kept while the sync prompt asks which side wins.
    private var heldServerPlaylist: List<MediaItem> = emptyList()

    private val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<String?>(null)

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
                    replacePlaylist(api.addToPlaylist(item))
                    _messages.value = "Added $reference (${bible.name}) to the playlist"
                }
            }
            return
        }
        editOffline { it + PlaylistEntry(item, "BiblesTab") }
        _messages.value = "Added $reference to the playlist (offline)"
    }

    fun removeFromPlaylist(index: Int) {
        val entry = snapshot?.playlist?.getOrNull(index) ?: return
        val api = api
        if (_state.value.online && api != null && _state.value.syncPrompt == null) {
            viewModelScope.launch {
                attempt("Could not remove ${entry.item.name}") {
                    replacePlaylist(api.removeFromPlaylist(index, entry))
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
            viewModelScope.launch {
                val ok = attempt("Could not move ${moved[to].item.name}") {
                    replacePlaylist(api.setPlaylist(moved).playlist)
                }
                if (!ok) {
                    // Only the playlist is rolled back, on the current snapshot, so anything else
                    // saved while the call ran is kept.
                    this@RemoteViewModel.snapshot?.let { save(it.copy(playlist = previous)) }
                }
            }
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
        _state.update { it.copy(syncPrompt = prompt.copy(uploading = true)) }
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
}
