package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

internal suspend fun RemoteViewModel.playSlide(api: PresenterApi, current: CurrentItem, index: Int) {
    // If this throws, the local slide index is left unchanged.
    api.play(current.serverTab, current.item.remoteKey, index)
    // Keeps the first six and the eighth field, moves the current item to the slide and clears the ninth field
    _state.update {
        // The arguments are positional, so reordering the state's constructor parameters silently
        // changes what this writes.
        it.copy(
            it.component1(),
            it.component2(),
            it.component3(),
            it.component4(),
            it.component5(),
            it.component6(),
            it.current?.copy(selectedIndex = index),
            it.component8(),
            false
        )
    }
    captureCameraSoon()
}
