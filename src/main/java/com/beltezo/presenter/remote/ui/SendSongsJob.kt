/*
 * Uploads the songs the server lacks, refreshes the saved snapshot from the server's list and
 * reports the outcome as a message. Success clears the prompt, while every failure except
 * cancellation puts it back so the user can try again.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.PresenterApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Sends the local songs that the Presenter server lacks, then stores the server's song list.
 * Handles [HttpStatusException] separately and restores the prompt when the send fails.
 */
internal class SendSongsJob(
    private val api: PresenterApi,
    private val local: LibrarySnapshot,
    private val viewModel: RemoteViewModel,
    private val prompt: SendSongsPrompt,
) {
    /**
     * Declared as a suspend operator, so a coroutine runs it by calling the job like a function.
     */
    suspend operator fun invoke() {
        try {
            val result = api.addSongs(local.songsMissingOnServer())
            // Store the server's updated song list in the local snapshot.
            val serverSongs = api.getSongs()
            // The server list is saved only when a snapshot already exists; otherwise it is
            // discarded.
            viewModel.snapshot?.let { viewModel.save(viewModel.withServerSongs(it, serverSongs)) }
            viewModel._state.update { s -> s.copy(sendSongsPrompt = null) }
            viewModel._messages.value = "${RemoteViewModel.plural(result.added.size, "song")} sent to " +
                prompt.serverName +
                if (result.skipped.isEmpty()) "" else ". Not sent: ${result.skipped.joinToString()}"
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it, instead of the generic catch
            // below reporting it as a failed send.
            throw e
        } catch (e: HttpStatusException) {
            viewModel._state.update { s -> s.copy(sendSongsPrompt = prompt) }
            // A 404 is taken to mean the server has no endpoint for adding songs.
            viewModel._messages.value = if (e.code == 404) {
                "This version of Worship Presenter cannot accept songs. Update it to send songs to it."
            } else {
                "Sending songs failed: ${e.message}"
            }
        } catch (e: Exception) {
            viewModel._state.update { s -> s.copy(sendSongsPrompt = prompt) }
            // Falls back to the exception's class name when it has no message.
            viewModel._messages.value = "Sending songs failed: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
