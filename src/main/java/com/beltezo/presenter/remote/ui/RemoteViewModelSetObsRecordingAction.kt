/*
 * Passes the on flag unchanged to setObsRecording and returns its result.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

suspend fun PresenterApi.setObsRecordingAction(on: Boolean) = setObsRecording(on)
