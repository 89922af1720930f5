/*
 * Serializable request holding a song upload, an optional earlier upload and a force flag that
 * defaults to false.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class SongUpdateRequest(
    val before: SongUpload?,
    val song: SongUpload,
    val force: Boolean = false
)
