/*
 * Draws a delete icon button that makes the view model forget a remembered server by its URL.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.beltezo.presenter.remote.data.RememberedServer

internal class ForgetButton(
  private val viewModel: ConnectViewModel,
  private val server: RememberedServer,
  private val address: String,
) {
  @Composable
  operator fun invoke() {
    // The click lambda is keyed on viewModel and server, so it is rebuilt only when either one
    // changes; address only feeds the content description.
    IconButton(onClick = remember(viewModel, server) { forgetServerAction(viewModel, server) }) {
      Icon(Icons.Default.Delete, contentDescription = "Forget $address")
    }
  }
}

private fun forgetServerAction(viewModel: ConnectViewModel, server: RememberedServer): () -> Unit =
  { viewModel.forget(server.url) }
