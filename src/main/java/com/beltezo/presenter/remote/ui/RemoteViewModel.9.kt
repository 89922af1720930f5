package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibrarySync
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.SongDraft
import com.beltezo.presenter.remote.data.songKey
import com.beltezo.presenter.remote.data.withSong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This excerpt is one section of a larger view model. It covers sending songs to the
// server, the song editor, and saving songs. Members used here but declared elsewhere:
//   private fun setSongEditor(editor: SongEditor?)
//   val songEditor: SongEditor?
//   private suspend fun sendSongEdits(api: PresenterApi, machine: String, serverName: String): Boolean
//   suspend fun refreshSongs(api: PresenterApi, machine: String)
//   suspend fun withServerSongs(s: LibrarySnapshot, serverSongs: List<MediaItem>): LibrarySnapshot
//   private fun applySnapshot(s: LibrarySnapshot)
//   fun save(s: LibrarySnapshot)
class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    /** Keys of the libraries for which the send-songs prompt was answered "No"; kept in memory only. */
    private val songSendDeclined = mutableSetOf<String>()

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
        _state.update { it.copy(sendSongsPrompt = prompt.copy(sending = true)) }
        viewModelScope.launch {
            try {
                api.addSongs(s.songsMissingOnServer().toList())
                val fresh = api.getSongs()
                snapshot?.let { save(withServerSongs(it, fresh)) }
            } finally {
                // Closes the prompt whether the send succeeded or threw.
                _state.update { it.copy(sendSongsPrompt = null) }
            }
        }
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

        snapshot?.let { applySnapshot(withSong(it, editedKey, edited)) }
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
}
