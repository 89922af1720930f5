package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** Result of setting a playlist: the resulting [playlist] and the items that were [skipped]. */
@Serializable
data class SetPlaylistResult(val playlist: List<MediaItem> = emptyList(), val skipped: List<String> = emptyList())
