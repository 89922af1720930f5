package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

internal suspend fun RemoteViewModel.playSlide(api: PresenterApi, current: CurrentItem, index: Int) {
    // If this throws, the local slide index is left unchanged.
    api.play(current.serverTab, current.item.remoteKey, index)
    // Moves the current item to the slide and clears blanked
    _state.update { it.copy(current = it.current?.copy(selectedIndex = index), blanked = false) }
    captureCameraSoon()
}
