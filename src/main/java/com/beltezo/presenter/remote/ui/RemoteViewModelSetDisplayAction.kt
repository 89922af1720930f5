package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

/**
 * Only the display field is replaced; other state fields are copied unchanged.
 */
suspend fun RemoteViewModel.setDisplayAction(api: PresenterApi, displaySet: Int, screen: String) {
    // Requested before update, so a retried update doesn't ask the api again.
    val displays = api.setDisplay(displaySet, screen)
    _state.update { it.copy(displays = displays) }
}
