/*
 * Runs a supplied OBS command against the API, shows its error or the fallback text on failure,
 * and applies any OBS state returned.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.ObsCommandResult
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun RemoteViewModel.obsCommand(
    command: suspend (PresenterApi) -> ObsCommandResult,
    api: PresenterApi,
    failure: String
) {
    val result = command(api)
    if (!result.ok) _messages.value = result.error ?: failure
    result.obs?.let { applyObs(it, !result.ok) }
}
