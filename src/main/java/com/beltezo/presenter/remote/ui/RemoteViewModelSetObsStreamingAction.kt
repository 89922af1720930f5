/*
 * Forwards the on flag unchanged to setObsStreaming, returning whatever it returns.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

suspend fun PresenterApi.setObsStreamingAction(on: Boolean) = setObsStreaming(on)
