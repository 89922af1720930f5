/*
 * Gathers image sources from every library section and sends them to model.images in one prefetch
 * call.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun prefetchConnectedImages(model: RemoteViewModel, updated: LibrarySnapshot, api: PresenterApi) {
    model.images.prefetch(
        api = api,
        sources = updated.songs
            .plus(updated.media)
            .plus(updated.audio)
            .plus(updated.playlist.map { it.item })
            .flatMap { it.items }
            .flatMap { listOf(it.backgroundImageSource, it.defaultBackgroundImageSource) }
            .plus(updated.playlist.flatMap { playlist -> playlist.item.items.map { it.imageSource } }),
    )
}
