package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Image fills whatever bounds the card gives it.
 */
private class SlideCardImage(private val url: String) {
    @Composable
    operator fun invoke() = SteadyImage(url, Modifier.fillMaxSize())
}
