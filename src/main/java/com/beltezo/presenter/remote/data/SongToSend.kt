/*
 * Pairs an edit id with a song's current media item and an optional earlier one.
 */
package com.beltezo.presenter.remote.data

data class SongToSend(
    val editId: Long, val before: MediaItem?, val song: MediaItem
)
