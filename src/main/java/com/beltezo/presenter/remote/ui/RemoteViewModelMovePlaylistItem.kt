package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.PlaylistEntry
import com.beltezo.presenter.remote.data.PresenterApi
import java.util.concurrent.CancellationException

/**
 * moved is the whole playlist in its new order, to is the moved entry's index in it, and before is
 * the order restored if the server rejects the change.
 */
internal suspend fun RemoteViewModel.movePlaylistItem(
    api: PresenterApi,
    moved: List<PlaylistEntry>,
    to: Int,
    before: List<PlaylistEntry>
) {
    try {
        val result = api.setPlaylist(moved)
        replacePlaylist(result.playlist)
        // Entries the server could not match are dropped from the result and named in the message.
        if (result.skipped.isNotEmpty()) {
            _messages.value = "Not found on ${_state.value.serverName}: ${result.skipped.joinToString()}"
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine neither restores the old order nor shows an error
        // message.
        throw e
    } catch (e: Exception) {
        // Put the saved playlist back to the order it had before the move
        snapshot?.let { save(it.copy(playlist = before)) }
        // A 404 means the server has no endpoint for setting the playlist
        _messages.value = if (e is HttpStatusException && e.code == 404) {
            "This version of Worship Presenter cannot reorder the playlist from the remote. Update it to do this."
        } else {
            "Could not move ${moved[to].item.name}: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
