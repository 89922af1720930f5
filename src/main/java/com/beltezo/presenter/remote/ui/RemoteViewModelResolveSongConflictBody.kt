package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.songKey
import com.beltezo.presenter.remote.data.withSong
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Carries out the user's choice for a song conflict.
 */
internal suspend fun RemoteViewModel.resolveSongConflictBody(
    choice: SongConflictChoice,
    conflict: RemoteViewModel.SongConflict,
    prompt: SongConflictPrompt,
) {
    when (choice) {
        SongConflictChoice.KeepPcs -> {
            // The PC's version replaces ours and nothing is sent.
            cache.keepPcSong(conflict.send.editId, conflict.pcSong)
            // The saved snapshot is updated only when one is loaded; otherwise only the cache
            // changes.
            snapshot?.let { save(it.withSong(songKey(conflict.send.song), conflict.pcSong)) }
            markConflictHandled()
        }
        SongConflictChoice.Rename -> {
            // The conflict is marked handled before the editor opens, whatever the user then does
            // there.
            markConflictHandled()
            // Keep this edit, under another name.
            val send = cache.pendingSongEdits(conflict.machine)
                .firstOrNull { it.editId == conflict.send.editId }
            editSong(
                song = send?.song ?: conflict.send.song,
                error = "${conflict.serverName} already has a song called " +
                    "${conflict.pcSong.name}. Give this one another name.",
            )
        }
        SongConflictChoice.KeepMine -> {
            // Only send while online and connected to the conflict's machine.
            val api = if (_state.value.online && snapshot?.key == conflict.machine) this.api else null
            // Look up the currently queued version of this edit.
            val send = cache.pendingSongEdits(conflict.machine)
                .firstOrNull { it.editId == conflict.send.editId }
            // With no usable connection or no queued edit left, the conflict is dropped without
            // sending.
            if (api == null || send == null) {
                markConflictHandled()
                return
            }
            _state.update { it.copy(songConflict = prompt.copy(busy = true)) }
            try {
                songSendLock.withLock {
                    // force = true sends our version over the PC's; the lock keeps this from
                    // overlapping other song sends.
                    api.updateSong(before = send.before, song = send.song, force = true)
                }
                // Mark the edit as sent only once the server has accepted it.
                cache.songEditSent(conflict.machine, send.editId, send.song)
                _messages.value = "Your version of ${send.song.name} saved on ${conflict.serverName}"
                refreshSongs(api, conflict.machine)
                markConflictHandled()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; the catch below would
                // otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // Restore the prompt and report the failure.
                _state.update { it.copy(songConflict = prompt) }
                _messages.value =
                    "Could not send ${send.song.name}: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }
}
