package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.PresenterApi
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class RemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val cache = LibraryCache(application)

    // Lets only one song-edit send run at a time.
    private val songSendLock = Mutex()

    private val _messages = MutableStateFlow<String?>(null)

    /**
     * Send each pending edit for the connected machine in order, then report the
     * outcome. Each edit is sent on its own so one bad edit (say, a name that is
     * already taken on the PC) does not block the rest. An edit is kept if it was not
     * sent; the next sync tries it again.
     *
     * An edit the PC refused because the song changed there meanwhile comes back with
     * [SongUpdateResult.conflict] set and is queued as a conflict.
     * Returns whether any edit was saved.
     */
    private suspend fun sendSongEdits(
        api: PresenterApi,
        machine: String,
        serverName: String
    ): Boolean = songSendLock.withLock {
        val edits = cache.pendingSongEdits(machine)
        // With nothing pending, the last message is left as it was.
        if (edits.isEmpty()) return@withLock false

        val saved = mutableListOf<String>()
        val refused = mutableListOf<String>()
        var reported = false
        for (edit in edits) {
            try {
                val result = api.updateSong(edit.before, edit.song)
                val serverCopy = result.song
                // A conflict is queued only when the PC returned its own copy to compare against.
                if (result.conflict && serverCopy != null) {
                    // The song changed on the PC meanwhile.
                    queueSongConflict(
                        SongConflict(edit, machine, serverName, serverCopy)
                    )
                } else {
                    // An edit is marked sent only after the PC accepted it, so an edit that fails
                    // stays queued.
                    cache.songEditSent(machine, edit.editId, edit.song)
                    saved += edit.song.name
                }
            } catch (e: CancellationException) {
                // Rethrown before the catch-all below so that coroutine cancellation is not
                // reported as a failed send.
                throw e
            } catch (e: HttpStatusException) {
                if (e.code == 404) {
                    // The running app predates song editing.
                    _messages.value = "Update Worship Presenter on $serverName " +
                        "to send it songs edited here. They are saved on this device."
                    reported = true
                    // Later edits are not tried, and since songEditSent was never called for them
                    // they stay pending.
                    break
                }
                // The PC refused this song: keep it to try again and name it in the report.
                refused += edit.song.name
            } catch (e: Exception) {
                _messages.value =
                    "Could not send song changes to $serverName: " +
                        (e.message ?: e.javaClass.simpleName) +
                        ". They will be sent next time."
                reported = true
                break
            }
        }
        // A message set before a break replaces the report of songs saved earlier in this run.
        if (!reported) {
            if (refused.isNotEmpty()) {
                // Name the songs that could not be saved.
                _messages.value = "$serverName could not save " +
                    refused.joinToString() +
                    ": is a song file of that name already in its songs folder? " +
                    "It will be tried again next time."
            } else if (saved.size == 1) {
                _messages.value = "${saved.single()} saved on $serverName"
            } else if (saved.isNotEmpty()) {
                _messages.value = "${plural(saved.size, "song")} saved on $serverName"
            }
        }
        // This is true even when other edits were refused or the loop stopped early.
        saved.isNotEmpty()
    }
    companion object {
        /** Client for probing addresses, with short timeouts. */
        val probeClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        /**
         * For example, plural(3, "song") gives "3 songs" and plural(0, "song") gives "0 songs".
         */
        fun plural(n: Int, noun: String): String =
            if (n == 1) "1 $noun" else "$n ${noun}s"
    }
}
