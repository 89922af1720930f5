package com.beltezo.presenter.remote.ui

import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display

import androidx.activity.ComponentActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.SlideLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** The first valid presentation display other than the built-in one, or null; tracks displays as they change. */
@Composable
fun rememberSecondScreen(): Display? {
    val context = LocalContext.current
    val displayManager = remember(context) {
        context.getSystemService(DisplayManager::class.java)
    }
    // Seeded at once so the first composition already sees a connected screen without waiting for
    // a callback.
    val display = remember { mutableStateOf(displayManager?.presentationDisplay()) }
    DisposableEffect(displayManager) {
        if (displayManager == null) return@DisposableEffect onDispose { }
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                display.value = displayManager.presentationDisplay()
            }
            override fun onDisplayChanged(displayId: Int) {
                display.value = displayManager.presentationDisplay()
            }
            override fun onDisplayRemoved(displayId: Int) {
                display.value = displayManager.presentationDisplay()
            }
        }
        // Callbacks run on the main looper, so the state is only written from the main thread.
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // Read again after registering, so a display added or removed between the first read and
        // registration is not missed.
        display.value = displayManager.presentationDisplay()
        onDispose { displayManager.unregisterDisplayListener(listener) }
    }
    return display.value
}

private fun DisplayManager.presentationDisplay(): Display? =
    getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull { it.isValid && it.displayId != Display.DEFAULT_DISPLAY }

/** Mirrors the live slide onto [display] by showing an app Presentation on that screen. */
@Composable
fun Projector(display: Display, viewModel: RemoteViewModel) {
    val context = LocalContext.current
    // Without a ComponentActivity in the wrapper chain nothing is projected.
    val activity = context.findActivity() ?: return
    // Keyed on the display id and activity, so a new Presentation is built and the old one
    // dismissed when either changes.
    DisposableEffect(display.displayId, activity) {
        // Only re-emit when the projected slide changes, and work it out off the main thread.
        val slide = viewModel.state
            .map { it.projectedSlide(viewModel.slideImages) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.IO)
        val presentation = ProjectorPresentation(activity, display) {
            // Starts as null, so the screen stays black until the first slide is computed.
            val item = slide.collectAsState(initial = null).value
            ProjectorContent(item = item, images = viewModel.slideImages)
        }
        // Showing can fail; ignore it rather than crash.
        runCatching { presentation.show() }
        // Dismissed even when show failed.
        onDispose { presentation.dismiss() }
    }
}

/** Projector cross-fade duration. */
private const val FadeMs = 400

/**
 * The slide rendered on the projector: a cross-fade between slides over a black background.
 */
@Composable
fun ProjectorContent(item: DisplayItem?, images: SlideImages) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Crossfade(
            targetState = item,
            animationSpec = tween(durationMillis = FadeMs),
            label = "slide",
        ) { slide ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A null slide leaves the box empty, so blanking or stopping fades to black.
                if (slide != null) SlideView(slide = slide, images = images)
            }
        }
    }
}

/** The selected slide while projecting, blanked if requested. Null when nothing is projectable. */
internal fun RemoteUiState.projectedSlide(images: SlideImages): DisplayItem? {
    val show = current ?: return null
    if (!projecting) return null
    // An index outside the show's items yields null rather than throwing.
    val item = show.item.items.getOrNull(show.selectedIndex) ?: return null
    // Checked before forProjector, so a blanked slide is never filtered for images.
    if (blanked) return item.blank()
    return item.forProjector(images)
}

/** Empties the slide's strings and turns off the camera feed. */
fun DisplayItem.blank(): DisplayItem =
    copy(text = "", embedCameraFeed = false, imageSource = "", bannerText = "", copyrightNotice = "")

/** Drops an image that isn't cached and the camera feed; without an image the slide uses no layout. */
fun DisplayItem.forProjector(images: SlideImages): DisplayItem {
    // A URL survives only if non-blank and already cached; an uncached URL becomes "".
    val url = imageSource.takeIf { it.isNotBlank() && images.cached(it) != null } ?: ""
    val kept = copy(imageSource = url).withoutCamera()
    // With no usable image the layout is forced to None.
    return if (url.isBlank()) kept.copy(displayLayout = SlideLayout.None.id) else kept
}

/** A slide that only embeds the camera feed, with no text or image of its own. */
internal val DisplayItem.cameraOnly: Boolean
    get() = embedCameraFeed && text.isBlank() && imageSource.isBlank()

/** Whether a song has at least one slide that is not camera-only. */
val MediaItem.canShowStandalone: Boolean
    get() = mediaType == MediaType.Song && items.any { !it.cameraOnly }

private fun Context.findActivity(): ComponentActivity? {
    var ctx: Context = this
    // Stops at the first context that is not a wrapper; reaching it returns null.
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
