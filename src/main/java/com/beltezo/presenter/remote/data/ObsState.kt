package com.beltezo.presenter.remote.data

import android.os.SystemClock
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Snapshot of OBS status received from the server. `receivedAt` is stamped
// on arrival with a SystemClock timestamp and is used to extrapolate the
// running stream/record durations between updates.
@Serializable
data class ObsState(
    val connected: Boolean = false,
    val status: String = "",
    val streaming: Boolean = false,
    val starting: Boolean = false,
    val reconnecting: Boolean = false,
    val recording: Boolean = false,
    val recordPaused: Boolean = false,
    val streamSeconds: Int = 0,
    val recordSeconds: Int = 0,
    val error: String? = null,
    val errorNumber: Int = -1,
    // Local arrival time only; not part of the serialized form.
    @Transient val receivedAt: Long = SystemClock.elapsedRealtime(),
) {
    // Seconds passed locally since this state was received.
    private val elapsedSeconds: Int
        get() = ((SystemClock.elapsedRealtime() - receivedAt) / 1000).toInt()

    /**
     * Holds the server's count while reconnecting or not streaming. Otherwise it adds whole local
     * seconds, truncated, so 120 received 5.9 s ago reads 125.
     */
    val currentStreamSeconds: Int
        get() = if (streaming && !reconnecting) streamSeconds + elapsedSeconds else streamSeconds

    /**
     * Freezes at the server's count while paused, resuming extrapolation only when recording and
     * unpaused.
     */
    val currentRecordSeconds: Int
        get() = if (recording && !recordPaused) recordSeconds + elapsedSeconds else recordSeconds
}
