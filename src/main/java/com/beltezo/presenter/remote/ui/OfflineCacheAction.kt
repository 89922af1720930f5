/*
 * Wraps a cache summary as a no-argument action that passes its key to the offline callback.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.CacheSummary

internal class OfflineCacheAction(
  private val onOffline: (String) -> Unit,
  private val saved: CacheSummary,
) : () -> Unit {
  override fun invoke() {
    onOffline(saved.key)
  }
}
