/*
 * Forwards a request to launch OBS to the API and returns its result as is.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.ObsCommandResult
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun launchObs(api: PresenterApi): ObsCommandResult = api.launchObs()
