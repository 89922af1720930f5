package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

/**
 * Only the display field is replaced; other state fields are copied unchanged.
 */
suspend fun RemoteViewModel.setDisplayAction(api: PresenterApi, displaySet: Int, screen: String) {
    // The display is requested inside update, so a retried update asks the api again.
    _state.update { it.copy(displays = api.setDisplay(displaySet, screen)) }
}
