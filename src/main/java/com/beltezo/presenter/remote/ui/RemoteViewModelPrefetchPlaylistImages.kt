/*
 * Prefetches, through model.images, the imageSource of each nested item in the given playlist
 * entries.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun prefetchPlaylistImages(model: RemoteViewModel, api: PresenterApi, playlist: List<MediaItem>) {
    model.images.prefetch(api, playlist.flatMap { item -> item.items.map { it.imageSource } })
}
