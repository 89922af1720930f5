/*
 * Draws the blank-screen toggle icon from the remote UI state. While the screen is blanked it
 * shows the visibility icon, and otherwise the crossed-out one; its description names the action
 * the toggle would take.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BlankToggleIcon(
    private val uiState: State<RemoteUiState>
) {
    @Composable
    operator fun invoke() {
        // Reading the value during composition makes the icon recompose when the state changes.
        val state = uiState.value
        Icon(
            imageVector = if (state.blanked) {
                Icons.Default.Visibility
            } else {
                Icons.Default.VisibilityOff
            },
            contentDescription = if (state.blanked) "Show the slide again" else "Blank the screen"
        )
    }
}
