/*
 * Turns blanking on or off through the API.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import kotlinx.coroutines.flow.update

internal suspend fun RemoteViewModel.setBlankedBody(api: PresenterApi, on: Boolean) {
    val value = api.setBlank(on)
    // Stores the server's reply, not the requested value, so state matches what the server
    // reports.
    _state.update { it.copy(blanked = value.blanked, canBlank = value.canBlank) }
}
