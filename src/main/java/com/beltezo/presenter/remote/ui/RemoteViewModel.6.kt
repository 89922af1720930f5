package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltezo.presenter.remote.data.ObsCommandResult
import com.beltezo.presenter.remote.data.ObsState
import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteViewModel(application: Application) : AndroidViewModel(application) {
    /** Presenter that commands are sent to; null when there is none. */
    private var api: PresenterApi? = null
    private val _messages = MutableStateFlow<String?>(null)

    /** OBS `error_number` last seen, so a new error (not one already on screen) surfaces no
     *  more than once. Null until the first number arrives, so that one is never shown. */
    private var obsErrorSeen: Int? = null
    /** Wakes the status poll. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state

    fun playSlide(index: Int) {
        val resolved = _state.value.current ?: return
        if (resolved.local) {
            // A local item changes slides only in standalone mode and only for an index in range;
            // otherwise the tap is ignored.
            if (_state.value.standalone && index in resolved.item.items.indices) {
                _state.update { it.copy(current = it.current?.copy(slideIndex = index), blanked = false) }
            }
            return
        }
        // Preview items never reach the presenter.
        if (resolved.preview) return
        val active = api ?: return
        viewModelScope.launch { attempt("Could not change slide") { changeSlide(active, resolved, index) } }
    }

    fun stop() {
        val active = api
        if (_state.value.online && active != null) {
            viewModelScope.launch { attempt("Could not stop") { stopPresenter(active) } }
        } else {
            showItem(null)
        }
    }

    /* Drive one of the presenter's OBS outputs. After each command the status poll is woken,
     * so the status row follows the state the presenter reports. */
    fun setObsStreaming(on: Boolean) =
        obsCommand(if (on) "Could not start streaming" else "Could not stop streaming") { setStreaming(it, on) }

    fun setObsRecording(on: Boolean) =
        obsCommand(if (on) "Could not start recording" else "Could not stop recording") { setRecording(it, on) }

    fun launchObs() = obsCommand("Could not start OBS") { launchObsApp(it) }

    /** Adopt an OBS block: overlay it on the shared state and surface a new last error. */
    private fun applyObs(obs: ObsState?, errorShown: Boolean) {
        // A negative number means there is no last error.
        if (obs != null && obs.errorNumber >= 0) {
            val seen = obsErrorSeen
            // Only a number above the last one seen raises a message, and only when no other error
            // was shown in the same pass. With seen = 3, a 4 shows its text once and a second 4
            // shows nothing.
            if (seen != null && obs.errorNumber > seen && !errorShown) {
                obs.error?.let { _messages.value = it }
            }
            // The number is recorded even when nothing is shown, so the first one only sets the
            // baseline.
            obsErrorSeen = obs.errorNumber
        }
        _state.update { it.copy(obs = obs) }
    }

    /** Fire one OBS-output command at the presenter, then wake the status poll. */
    private fun obsCommand(failure: String, command: suspend (PresenterApi) -> ObsCommandResult) {
        val active = api ?: return
        if (!_state.value.online) return
        viewModelScope.launch {
            attempt(failure) { runObsCommand(command, active, failure) }
            // The poll is woken even when the command failed, so the status row still refreshes.
            wake.trySend(Unit)
        }
    }

    /** Blank or restore the audience screen. Optimistic: the toggle flips at once and is rolled
     *  back when the presenter command fails. */
    fun setBlanked(on: Boolean) {
        // While projecting, blanking stays local and no presenter command is sent.
        if (_state.value.projecting) {
            _state.update { it.copy(blanked = on) }
            return
        }
        val active = api ?: return
        if (!_state.value.online) return
        _state.update { it.copy(blanked = on) }
        viewModelScope.launch {
            val ok = attempt(if (on) "Could not blank the screens" else "Could not show the slide") {
                blankScreens(active, on)
            }
            // Rolls back to the opposite of the requested value, not to whatever was held before
            // the tap.
            if (!ok) _state.update { it.copy(blanked = !on) }
        }
    }

    /** Toggle auto advance on the presenter. */
    fun toggleLoop() {
        val active = api ?: return
        viewModelScope.launch { attempt("Could not toggle auto advance") { toggleAutoAdvance(active) } }
    }

    /** Adopt the volume at once, then send it to the presenter. */
    fun setVolume(level: Float) {
        val active = api ?: return
        // Unlike blanking, the volume is not rolled back when sending fails.
        _state.update { it.copy(volume = level) }
        viewModelScope.launch { attempt("Could not set volume") { setVolumeLevel(active, level) } }
    }

}
