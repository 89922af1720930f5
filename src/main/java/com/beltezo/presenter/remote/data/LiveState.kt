package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/**
 * One snapshot of the live output state.
 *
 * [mediaType], [selectedIndex] and [playlistVersion] default to `-1` when
 * absent from the payload.
 */
@Serializable
data class LiveState(
    val key: String = "",
    val name: String = "",
    val mediaType: Int = -1,
    val selectedIndex: Int = -1,
    /** "True"/"False" kept as a string. */
    val auto: String = "False",
    val delay: String = "",
    val playlistVersion: Int = -1,
    val obs: ObsState? = null,
    val blanked: Boolean = false,
    /** Whether blanking is currently possible. */
    val canBlank: Boolean = false,
    /** Whether the camera preview is shown. Defaults to true. */
    val cameraShown: Boolean = true,
) {
    /** Media type, key, name, selected index and auto flag joined into
     *  one string, so a change in any of them changes the result. */
    val signature: String
        get() = "$mediaType|$key|$name|$selectedIndex|$auto"
}
