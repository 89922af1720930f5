/*
 * Sends a video seek, widening seconds from Float to Double.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun seekVideoBody(api: PresenterApi, seconds: Float) {
    api.setVideoPosition(seconds.toDouble())
}
