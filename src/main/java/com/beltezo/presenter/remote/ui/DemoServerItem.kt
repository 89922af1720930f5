/*
 * Shows a fixed demo-library card in a lazy list. Tapping the card passes DemoLibrary.KEY to the
 * offline callback, so the demo opens through that key-taking callback.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.beltezo.presenter.remote.data.DemoLibrary

internal class DemoServerItem(
  private val onOffline: (String) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    ServerCard(
      "Demo library",
      "Try the remote with a sample song",
      { Icon(Icons.Default.PlayArrow, contentDescription = null) },
      { onOffline(DemoLibrary.KEY) },
    )
  }
}
