/*
 * Fetches server info and turns any thrown failure into null.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun loadServerInfo(api: PresenterApi) = runCatching { api.getServerInfo() }.getOrNull()
