/*
 * Suspends the caller until one element is received from wake, consuming it.
 */
package com.beltezo.presenter.remote.ui

internal suspend fun RemoteViewModel.awaitVisibleWake() {
    wake.receive()
}
