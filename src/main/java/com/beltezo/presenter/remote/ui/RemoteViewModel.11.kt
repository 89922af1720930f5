package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.LibrarySync
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file is one section of the RemoteViewModel class. It covers the song
// conflict queue and its prompt, and the refresh of server songs merged into
// the library snapshot. Members declared in other sections and used here:
//   private static final OkHttpClient probeClient
//   final void save(LibrarySnapshot s)
//   static final class SongConflict
class RemoteViewModel(app: Application) : AndroidViewModel(app) {

    private val cache = LibraryCache(app)
    private val songConflicts = ArrayDeque<SongConflict>()

    private val _state = MutableStateFlow(RemoteUiState())
    private var snapshot: LibrarySnapshot? = null

    companion object {
        /** "1 song", "2 songs". */
        fun plural(n: Int, noun: String): String = if (n == 1) "1 $noun" else "$n ${noun}s"
    }

    /** Refresh the snapshot for [machine] with the songs the server has now. */
    private suspend fun refreshSongs(api: PresenterApi, machine: String) {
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
        // Only one prompt is shown at a time. The rest wait in the queue until done() clears this
        // one.
        if (_state.value.songConflict != null) return
        val next = songConflicts.firstOrNull() ?: return
        val renamed = next.send.before
        val phrase = next.send.song.name
        val server = next.serverName
        // There are three cases. A song that is new here collides with a server name, a rename
        // here collides with a server name, or both sides edited the same song.
        val detail =
            if (renamed == null) "$server already has a different song called ${next.pcSong.name}."
            else if (next.nameTaken) "You renamed ${renamed.name} to $phrase here, but $server already has a different song called ${next.pcSong.name}."
            else "$phrase has also been changed on $server since this device last had it."
        _state.update {
            it.copy(songConflict = SongConflictPrompt(phrase, server, detail, next.nameTaken))
        }
    }

    fun resolveSongConflict(choice: SongConflictChoice) {
        val prompt = _state.value.songConflict ?: return
        // The prompt on screen always belongs to the head of the queue, because
        // showNextSongConflict shows the head and done() removes it.
        val conflict = songConflicts.firstOrNull() ?: return
        // A resolution is already in flight for this prompt, so a second tap is ignored rather
        // than sending the choice twice.
        if (prompt.busy) return

        // Drop the handled conflict, close its prompt and show the next one.
        fun done() {
            songConflicts.removeFirstOrNull()
            _state.update { it.copy(songConflict = null) }
            showNextSongConflict()
        }

        viewModelScope.launch {
            // The captured prompt still has busy unset, so the catch below can restore it and the
            // choice can be made again.
            _state.update { it.copy(songConflict = prompt.copy(busy = true)) }
            val api = conflict.session?.api
                ?: PresenterApi(conflict.chosenIp ?: "", conflict.chosenPort ?: 0)
            try {
                // This is null when the server no longer has a song with this edit's id.
                val conflictVersion = api.getSongs()
                    .firstOrNull { it.id == conflict.send.editId }
                    ?.version
                when (
                    val result = LibrarySync.resolveSongConflict(
                        choice = choice,
                        before = conflict.send.before,
                        upstream = conflict.pcSong,
                        fork = conflict.send.song,
                        conflictVersion = conflictVersion,
                    )
                ) {
                    SongResolution.Dismiss -> {
                        // Keep this device's choice as a new PC entry. Send it before
                        // dropping the local copy, so a rejected send can't lose it.
                        api.putSong(
                            conflict.send.song,
                            version = null,
                            renameFrom = null,
                            overwrite = false,
                        )
                        cache.deleteSong(conflict.send.song.name, conflict.send.song.version)
                        refreshSongs(api, conflict.machine)
                    }

                    is SongResolution.Keep -> {
                        // Keep this device's change, replacing the changed PC entry,
                        // even if the PC's version has since moved on.
                        val saved = api.putSong(
                            result.body,
                            version = null,
                            renameFrom = result.renameFrom,
                            overwrite = result.overwrite,
                        )
                        cache.replaceSong(
                            oldName = result.body.name,
                            oldVersion = result.body.version,
                            saved = saved,
                        )
                        refreshSongs(api, conflict.machine)
                    }

                    SongResolution.Discard ->
                        // Throw this device's edit away and keep the PC's changed song.
                        // There is nothing to send; drop the local copy.
                        cache.deleteSong(conflict.send.song.name, conflict.pcSong.version)

                    is SongResolution.KeepBoth -> {
                        // Restore the entry named for the PC's changed song from the PC's
                        // version, and file this device's edit under a new name.
                        api.putSong(
                            result.keepEdit,
                            version = null,
                            renameFrom = result.renameFrom,
                            overwrite = result.overwrite,
                        )
                        // The local copy to clear, under the old name the cache may still hold.
                        val before = conflict.send.before
                        // A rename here means the cache may still hold the song under its name
                        // from before the rename.
                        val localOldName =
                            if (before != null && before.name != conflict.pcSong.name) before.name
                            else result.overwrite
                        cache.applyKeepBoth(
                            localOldName = localOldName,
                            baseVersion = conflict.send.song.version ?: "",
                            upstream = conflict.pcSong,
                            editName = result.keepEditName,
                            overwrite = result.overwrite,
                        )
                        refreshSongs(api, conflict.machine)
                    }
                }
                // This is reached only when every step succeeded. On an exception the conflict
                // stays at the head and its prompt stays open.
                done()
            } catch (e: Exception) {
                // Leave the prompt open so a choice can be made again.
                _state.update { it.copy(songConflict = prompt) }
            }
        }
    }

    /** Fold freshly fetched server songs into [s], merged with the cached songs. */
    private suspend fun withServerSongs(s: LibrarySnapshot, serverSongs: List<MediaItem>): LibrarySnapshot {
        val cached = cache.songs()
        val (songs, ids) = LibrarySync.mergeSongs(serverSongs, cached)
        // updatedAt is set to the time of this merge, not the server's time.
        return s.copy(updatedAt = System.currentTimeMillis(), songs = songs, songIds = ids)
    }

}
