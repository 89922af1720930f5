package com.beltezo.presenter.remote.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Pinch-to-zoom and pan state for an image viewer.
 */
class ZoomState(
    val maxScale: Float = 5f,
) {
    /** 1f is fit. */
    var scale by mutableFloatStateOf(1f)
        private set

    var offset by mutableStateOf(Offset.Zero)
        private set

    val isZoomed get() = scale > 1.01f

    fun reset() {
        scale = 1f
        offset = Offset.Zero
    }

    /**
     * Apply one frame of a pinch.
     *
     * The offset scales with the zoom so the point between the fingers stays under the fingers.
     *
     * And it is clamped to the canvas, so the content can't be panned off screen.
     */
    fun transform(
        zoom: Float,
        pan: Offset,
        centroid: Offset,
        size: Size,
    ) {
        val next = (scale * zoom).coerceIn(1f, maxScale)
        // Use the clamped scale's ratio, not the raw zoom. At scale 4, zoom 2 and maxScale 5, next
        // is 5 and ratio 1.25, so the offset grows by 1.25 too.
        val ratio = next / scale

        val anchored = centroid - (centroid - offset) * ratio
        val moved = anchored + pan

        // Offset stays within size*(1-scale)..0. At scale 2 on a 1000-wide canvas, x stays in
        // -1000..0.
        scale = next
        // Fully zoomed out there's nothing to pan, so offset must be 0 too or the image sits skewed.
        offset =
            Offset(
                x = moved.x.coerceIn(size.width * (1 - scale), 0f),
                y = moved.y.coerceIn(size.height * (1 - scale), 0f),
            )
    }
}
