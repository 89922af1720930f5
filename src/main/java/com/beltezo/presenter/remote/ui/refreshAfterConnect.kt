package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

/** Refreshes the active item, the levels and the active displays right after connecting. */
@Suppress("DEPRECATION")
internal suspend fun RemoteViewModel.refreshAfterConnect(askToSync: Boolean, api: PresenterApi) {
    // The flag is inverted: refreshActive gets false whenever askToSync is true.
    refreshActive(!askToSync )
    refreshLevels()
    val displays = api.getActiveDisplays()
    _state.update { it.copy(displays = displays) }
}
