/*
 * Stops the api first, then auto-play, then shows no item; if the api call throws, both later
 * steps are skipped.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

suspend fun RemoteViewModel.stopAction(api: PresenterApi) {
    api.stop()
    stopAutoPlay()
    showItem(null)
}
