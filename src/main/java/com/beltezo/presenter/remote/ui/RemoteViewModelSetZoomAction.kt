/*
 * Widens the Float level to Double for setZoom and returns nothing.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

suspend fun setZoomAction(api: PresenterApi, level: Float) { api.setZoom(level.toDouble()) }
