package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi

/** Loads [tab]'s items through [api] and pairs them with the tab. */
internal suspend fun loadTabList(tab: LibraryTab, api: PresenterApi): Pair<LibraryTab, List<MediaItem>> {
    // Returning the tab with its items keeps each result tied to the tab it came from.
    return tab to api.getList(tab)
}
