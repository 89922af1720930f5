package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.SongToSend
import com.beltezo.presenter.remote.data.songKey
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class RemoteViewModel(app: Application) : AndroidViewModel(app) {
    private var api: PresenterApi? = null
    private var videoJob: Job? = null
    /** Signalled whenever the shown item changes. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<String?>(null)

    fun showItem(current: CurrentItem?) {
        _state.update {
            it.copy(
                current = current,
                paused = false,
                video = null,
                currentSince = System.currentTimeMillis(),
            )
        }
        // Cancel any earlier ticker so two tickers never advance the same position twice as fast.
        videoJob?.cancel()
        // A playing (non-preview) video gets a local position ticker.
        if (current?.type == MediaType.Video && !current.preview) {
            videoJob = viewModelScope.launch { tickVideo() }
        }
        // The channel is conflated, so several changes before the receiver wakes collapse into one
        // signal.
        wake.trySend(Unit)
    }

    /** Advances the shown video's position by one second every second, up to its duration. */
    private suspend fun tickVideo() {
        while (true) {
            delay(1000L)
            _state.update { s ->
                val video = s.video
                if (video != null) {
                    // Position stops at the duration: with duration 60, position 59 becomes 60 and
                    // then stays 60.
                    s.copy(video = video.copy(position = (video.position + 1).coerceAtMost(video.duration)))
                } else {
                    // Until video details arrive the ticker leaves the state unchanged.
                    s
                }
            }
        }
    }

    fun setAutoPlay(enabled: Boolean) {
        _state.update { it.copy(autoPlay = enabled) }
    }

    fun stopAutoPlay() {
        setAutoPlay(false)
    }

    /**
     * Runs [block] and returns whether it succeeded. On failure, reports it under [failure]
     * (if given); a connection error while online also checks the server in the background.
     */
    private suspend fun attempt(failure: String? = null, block: suspend () -> Unit): Boolean {
        try {
            block()
            return true
        } catch (e: CancellationException) {
            // Cancellation must propagate, otherwise a cancelled coroutine would be reported as an
            // ordinary failure and keep running.
            throw e
        } catch (e: Exception) {
            if (failure != null) {
                _messages.value = "$failure: ${e.message ?: e.javaClass.simpleName}"
            }
            val base = api?.baseUrl?.toString()
            // Only connection-level IO errors while online start a probe; an HttpStatusException
            // does not.
            if (e is IOException && e !is HttpStatusException && base != null && _state.value.online) {
                // The probe runs in its own coroutine, so this call returns false without waiting
                // for it.
                viewModelScope.launch { probeServer(base) }
            }
            return false
        }
    }

    companion object {
        val probeClient: OkHttpClient = OkHttpClient()

        /**
         * plural(1, "song") gives "1 song"; plural(0, "song") gives "0 songs".
         */
        fun plural(n: Int, noun: String) = if (n == 1) "1 $noun" else "$n ${noun}s"
    }

    /** A song to send whose slot on the server already holds [pcSong]. */
    data class SongConflict(
        val send: SongToSend,
        val machine: String,
        val serverName: String,
        val pcSong: MediaItem,
    ) {
        /** True unless the server's song is the same one this send started from. */
        val nameTaken: Boolean
            get() {
                val before = send.before
                // With no starting song, the slot always counts as taken.
                return before == null || songKey(before) != songKey(pcSong)
            }
    }
}
