/*
 * Holds a serializable song-update reply whose fields all have defaults, so missing keys still
 * decode.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class SongUpdateResult(
    val result: String = "",
    val name: String = "",
    val song: MediaItem? = null
) {
    /**
     * Case-sensitive exact match only.
     */
    val conflict: Boolean get() = result == "conflict"
}
