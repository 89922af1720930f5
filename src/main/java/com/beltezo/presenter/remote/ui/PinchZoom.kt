/*
 * Adds pinch-to-zoom and panning to any composable, with the zoom kept in a ZoomState that is
 * rebuilt whenever the remembered key changes. For each event with two or more fingers down,
 * pointer input passes the zoom, pan, centroid and layout size to state.transform. The graphics
 * layer then draws the clipped content at the state's scale and offset.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.toSize

/** [key] change resets the zoom. */
@Composable
fun rememberZoomState(key: Any?) = remember(key) { ZoomState() }

/** Pinch with two or more fingers to zoom and pan the content by [state]. */
fun Modifier.pinchZoom(state: ZoomState): Modifier = this
    .clipToBounds()
    .pointerInput(state) {
        awaitEachGesture {
            // Starts even if a child already consumed the down, so pinching also works over
            // clickable content.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                // Only multi-finger gestures zoom; single touches pass through.
                if (event.changes.count { it.pressed } >= 2) {
                    state.transform(
                        event.calculateZoom(),
                        event.calculatePan(),
                        event.calculateCentroid(),
                        size.toSize(),
                    )
                    // Consuming the moved pointers keeps scrolling parents from also acting on the
                    // pinch.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }
    .graphicsLayer {
        scaleX = state.scale
        scaleY = state.scale
        translationX = state.offset.x
        translationY = state.offset.y
        // Scaling pivots on the top-left corner, so the offset alone decides where the zoomed
        // content sits.
        transformOrigin = TransformOrigin(0f, 0f)
    }
