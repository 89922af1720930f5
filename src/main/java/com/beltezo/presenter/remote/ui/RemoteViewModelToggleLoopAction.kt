/*
 * Toggles looping through the api, then sets local auto-play from the auto flag of the returned
 * status, so local state follows the api's answer.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.isTrue

suspend fun RemoteViewModel.toggleLoopAction(api: PresenterApi) {
    val status = api.toggleLoop()
    setAutoPlay(status.auto.isTrue())
}
