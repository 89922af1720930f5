package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import coil.compose.AsyncImage

/**
 * Image fills whatever bounds the card gives it.
 */
internal class SlideCardImage(private val url: String) {
    @Composable
    operator fun invoke() = SteadyImage(url, Modifier.fillMaxSize())
}

/** An image from [url] that keeps showing the last one loaded until the next has arrived. */
@Composable
internal fun SteadyImage(url: String, modifier: Modifier) {
    var shown by remember { mutableStateOf(url) }
    Box(modifier) {
        AsyncImage(shown, contentDescription = null, Modifier.matchParentSize())
        // The new image loads over the old one, which stays in sight until it replaces it.
        if (url != shown) AsyncImage(url, contentDescription = null, Modifier.matchParentSize(), onSuccess = { shown = url })
    }
}
