/*
 * Widens the Float level to Double for setVolume and returns nothing.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

suspend fun setVolumeAction(api: PresenterApi, level: Float) { api.setVolume(level.toDouble()) }
