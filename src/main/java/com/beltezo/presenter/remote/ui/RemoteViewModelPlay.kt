/*
 * Plays a library item on the server; only once that call returns does it stop auto-play, show the
 * item at index 0, then capture camera and refresh levels.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun RemoteViewModel.play(api: PresenterApi, tab: LibraryTab, item: MediaItem) {
    api.play(tab.serverTab, item.remoteKey)
    stopAutoPlay()
    showItem(CurrentItem(item, tab.serverTab, 0))
    captureCameraSoon()
    refreshLevels()
}
