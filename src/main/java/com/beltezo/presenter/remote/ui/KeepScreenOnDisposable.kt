package com.beltezo.presenter.remote.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears keep-screen-on on the view when the effect is disposed. */
internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Lets the screen sleep again once this leaves composition.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
