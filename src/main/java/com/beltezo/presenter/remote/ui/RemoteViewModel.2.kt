package com.beltezo.presenter.remote.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.beltezo.presenter.remote.data.HttpStatusException
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.PresenterApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(RemoteUiState())
    val state: StateFlow<RemoteUiState> = _state

    internal var api: PresenterApi? = null

    /** Whether the presenter serves the live state; null until known, false after a 404. */
    private var hasStateEndpoint: Boolean? = null

    private var lastLiveSignature: String? = null

    /** One sync step; returns false only when the connection was lost. */
    private suspend fun syncTick(): Boolean {
        // With no api yet, the tick still counts as connected.
        val api = api ?: return true
        try {
            var updated = true
            if (hasStateEndpoint != false) {
                try {
                    val live = api.getLiveState()
                    hasStateEndpoint = true
                    applyObs(live.obs, errorShown = false)
                    _state.update {
                        it.copy(
                            blanked = live.blanked,
                            canBlank = live.canBlank,
                            cameraShown = live.cameraShown,
                        )
                    }
                    followPlaylist(api, live.playlistVersion)
                    val sig = live.signature
                    // Refresh the active item only when the signature differs from the previous
                    // tick's.
                    updated = sig != lastLiveSignature
                    lastLiveSignature = sig
                } catch (e: HttpStatusException) {
                    // Any status other than 404 goes to the outer handler, which keeps the
                    // connection counted as up.
                    if (e.code != 404) throw e
                    // After a 404 the live state is never requested again, and the active item is
                    // refreshed on every tick instead.
                    hasStateEndpoint = false
                    updated = true
                }
            }
            if (updated) refreshActive(selectTab = false)
            val current = _state.value.current
            // Offline, nothing current, or a preview: skip the position and camera steps.
            if (!_state.value.online || current == null || current.preview) return true

            if (current.type == MediaType.Video) {
                val position = api.getVideoPosition()
                // A zero duration keeps the previous position.
                if (position.duration > 0.0) _state.update { it.copy(videoPosition = position) }
            }
            val liveView = current.item.items.indices.any { current.isLiveView(it) }
            if (liveView) {
                _state.update { it.copy(liveSince = System.currentTimeMillis()) }
            }
            if (current.liveSlideHasCamera && _state.value.cameraShown) {
                captureCamera()
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpStatusException) {
            // The presenter answered, so the connection is still up.
            return true
        } catch (e: IOException) {
            // Connection lost.
            return false
        } catch (_: Exception) {
            return true
        }
    }
}
