/*
 * Renders a "connect manually" card as a lazy-list item and turns the typed address into a server
 * connection. The caller owns the two MutableState holders, which the text field and the button
 * share. Editing the text clears the error flag. The keyboard Go action and the button both run
 * connectManual. That function checks the text with PresenterApi.normaliseBaseUrl, then either
 * sets the error flag or remembers the server and connects to it.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.PresenterApi

internal class ConnectManualItem(
  private val manual: MutableState<String>,
  private val manualError: MutableState<Boolean>,
  private val viewModel: ConnectViewModel,
  private val onConnect: (ServerTarget) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text("Connect manually", style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      // Every edit resets the error flag, so the warning and error colour stay hidden until the
      // next failed attempt.
      OutlinedTextField(
        value = manual.value,
        onValueChange = {
          manual.value = it
          manualError.value = false
        },
        label = { Text("Address (e.g. 192.168.1.20:47285)") },
        supportingText = if (manualError.value) { { Text("Enter a valid address") } } else null,
        singleLine = true,
        isError = manualError.value,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions =
          KeyboardActions(
            onGo = {
              connectManual(manual, manualError, viewModel, onConnect)
            },
          ),
        modifier = Modifier.fillMaxWidth(),
      )
      Spacer(Modifier.height(8.dp))
      // The button is disabled while the text is blank, but the Go key has no such guard and
      // relies on connectManual's check instead.
      Button(
        onClick = {
          connectManual(manual, manualError, viewModel, onConnect)
        },
        enabled = manual.value.isNotBlank(),
      ) {
        Text("Connect")
      }
    }
  }
}

/**
 * Flags input that is not an address; otherwise remembers the server under the typed text and
 * connects to it.
 */
private fun connectManual(
  manual: MutableState<String>,
  manualError: MutableState<Boolean>,
  viewModel: ConnectViewModel,
  onConnect: (ServerTarget) -> Unit,
) {
  // A null result means the text could not be made into a base URL, and the error flag then drives
  // the field's isError and supporting text.
  val url = PresenterApi.normaliseBaseUrl(manual.value)
  if (url == null) {
    manualError.value = true
    return
  }
  val target = ServerTarget(url, name = manual.value.trim())
  viewModel.remember(target)
  onConnect(target)
}
