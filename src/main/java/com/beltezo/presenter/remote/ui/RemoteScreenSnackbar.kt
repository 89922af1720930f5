/*
 * Shows the snackbars queued on the held SnackbarHostState when this object is called inside a
 * composition.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class RemoteScreenSnackbar(private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke() = SnackbarHost(snackbar)
}
