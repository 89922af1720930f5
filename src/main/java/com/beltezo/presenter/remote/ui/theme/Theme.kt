/*
 * Builds one dark Material 3 colour scheme from the teal and navy pair plus grey surfaces, and
 * PresenterTheme applies it to whatever content it wraps.
 */
package com.beltezo.presenter.remote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours. */
val Teal: Color = Color(0xFF009688)
val Navy: Color = Color(0xFF263268)
/**
 * Serves as both the background and surface roles, so plain surfaces blend into the window behind
 * them.
 */
private val Background = Color(0xFF212121)
private val Surface = Color(0xFF303030)
/**
 * Shared by surfaceContainerHigh and surfaceContainerHighest, so those two tiers look identical.
 */
private val SurfaceHigh = Color(0xFF424242)
/**
 * Used for both onSurfaceVariant and outline, so muted text and borders share one tone.
 */
private val Grey = Color(0xFF9E9E9E)

/**
 * Roles not set here keep Material 3's dark defaults.
 */
private val PresenterColors =
    darkColorScheme(
        primary = Teal,
        onPrimary = Color.White,
        primaryContainer = Teal,
        onPrimaryContainer = Color.White,
        secondary = Navy,
        onSecondary = Color.White,
        secondaryContainer = Navy,
        onSecondaryContainer = Color.White,
        background = Background,
        onBackground = Color.White,
        surface = Background,
        onSurface = Color.White,
        surfaceVariant = Surface,
        onSurfaceVariant = Grey,
        outline = Grey,
        surfaceContainer = Surface,
        surfaceContainerHigh = SurfaceHigh,
        surfaceContainerHighest = SurfaceHigh,
        surfaceContainerLow = Surface,
    )

@Composable
fun PresenterTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is overridden here, so typography and shapes stay at MaterialTheme's
    // defaults.
    MaterialTheme(
        colorScheme = PresenterColors,
        content = content,
    )
}
