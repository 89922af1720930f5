/*
 * LevelOverlay draws a lightly dimmed fullscreen layer holding a live value readout, a tall
 * vertical slider and an icon-and-label chip. Taps that reach the background, the close button and
 * system back all call onDismiss. The slider pushes every intermediate value into the overlay's
 * local displayValue, and calls onFinished only when a tap, a drag end or cancel, or an
 * accessibility set request finishes. At that point the overlay forwards displayValue to the
 * caller's onChange. valueAt turns a pointer y into a snapped, clamped value, and the canvas turns
 * the value back into a fill height.
 */
package com.beltezo.presenter.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * A fullscreen, tap-to-dismiss overlay containing a single large vertical level control.
 *
 * The value is edited locally while a gesture runs and handed to [onChange] once the
 * gesture finishes.
 */
@Composable
fun LevelOverlay(
    icon: ImageVector,
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    format: (Float) -> String,
    onChange: (Float) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on value, so a new value from the caller resets the local copy, while edits made
    // during a gesture survive recomposition until then.
    var displayValue by remember(value) { mutableFloatStateOf(value) }

    // Consume hardware/system back while the overlay is active.
    BackHandler(onBack = onDismiss)

    // The ripple is disabled, so a background tap dismisses silently. The slider's gesture
    // detectors consume its own taps and drags, so using the slider does not dismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backing.copy(alpha = 0.1f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
    ) {
        // An explicit dismiss target, drawn on the shared translucent circle so it stays visible
        // over any content.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .background(backing, CircleShape)
        ) {
            Icon(Icons.Default.Close, contentDescription = "Close $label")
        }

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Reads displayValue rather than value, so the number updates live during a drag,
            // before anything is committed.
            Text(
                text = format(displayValue),
                modifier = Modifier
                    .background(backing, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.displaySmall
            )

            // onFinished reads displayValue when it runs, after the preceding onChange has already
            // stored the latest value, so the caller receives the final position.
            VerticalSlider(
                value = displayValue,
                range = range,
                step = step,
                label = label,
                onChange = { displayValue = it },
                onFinished = { onChange(displayValue) },
                modifier = Modifier
                    .weight(1f)
                    .width(96.dp)
            )

            Row(
                modifier = Modifier
                    .background(backing, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No description is set because the label text beside the icon already names the
                // control.
                Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp))
                Text(label, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

@Composable
private fun VerticalSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    label: String,
    onChange: (Float) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val trackColor = Color.Black.copy(alpha = 0.45f)
    val fillColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
    // These hold the latest lambdas, so the pointerInput blocks, which restart only when range or
    // step change, never call stale callbacks.
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnFinished by rememberUpdatedState(onFinished)

    // The fill grows from the bottom of the track.
    Canvas(
        modifier = modifier
            .semantics {
                contentDescription = label
                progressBarRangeInfo = ProgressBarRangeInfo(value, range)
                // Unlike touch input, a requested value is only clamped, not snapped to step, and
                // is committed at once.
                setProgress { requested ->
                    // Accessibility request: clamp to the range and commit.
                    currentOnChange(requested.coerceIn(range.start, range.endInclusive))
                    currentOnFinished()
                    true
                }
            }
            .pointerInput(range, step) {
                // A tap both sets and commits the value in one event.
                detectTapGestures { offset ->
                    currentOnChange(valueAt(range, step, offset.y, size.height.toFloat()))
                    currentOnFinished()
                }
            }
            .pointerInput(range, step) {
                // Start and move events update the value live. Both end and cancel commit, so an
                // interrupted drag keeps its last value. consume() keeps the drag from reaching
                // the parent.
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        currentOnChange(valueAt(range, step, offset.y, size.height.toFloat()))
                    },
                    onVerticalDrag = { change, _ ->
                        change.consume()
                        currentOnChange(valueAt(range, step, change.position.y, size.height.toFloat()))
                    },
                    onDragEnd = { currentOnFinished() },
                    onDragCancel = { currentOnFinished() }
                )
            }
    ) {
        // A radius of half the width gives the track and the fill rounded, pill-shaped ends.
        val radius = CornerRadius(size.width / 2f)
        drawRoundRect(trackColor, cornerRadius = radius)

        // For example, with range 0..100, value 25 and a 400px canvas, the fraction is 0.25, so
        // the fill is 100px tall with its top at y=300.
        val fraction = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
        val fillHeight = fraction * size.height
        // At the range start the fill height is zero, so no fill is drawn.
        if (fillHeight > 0f) {
            drawRoundRect(
                color = fillColor,
                topLeft = Offset(0f, size.height - fillHeight),
                size = Size(size.width, fillHeight),
                cornerRadius = radius
            )
        }

        // Marker at the top of the fill, kept inside the track.
        val markerY = (size.height - fillHeight).coerceIn(4.dp.toPx(), size.height - 4.dp.toPx())
        // The line spans the middle 60% of the track width.
        drawLine(
            color = Color.White,
            start = Offset(size.width * 0.2f, markerY),
            end = Offset(size.width * 0.8f, markerY),
            strokeWidth = 4.dp.toPx()
        )
    }
}

private fun valueAt(
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    y: Float,
    height: Float
): Float {
    // y grows downward, so the top edge maps to fraction 1. A pointer dragged above or below the
    // track clamps to 1 or 0.
    val fraction = (1f - (y / height)).coerceIn(0f, 1f)
    val raw = range.start + fraction * (range.endInclusive - range.start)
    // Snapping uses multiples of step counted from zero, not from range.start. For example, with
    // range 0..100, step 5, height 400 and y=130, the fraction is 0.675 and raw is 67.5. That
    // gives 13.5, which rounds to 14 steps, so the result is 70.
    val snapped = (raw / step).roundToInt() * step
    // Snapping can land just outside the range, so the result is clamped again.
    return snapped.coerceIn(range.start, range.endInclusive)
}

/**
 * A translucent black shared by the chips and the close button. The scrim replaces its alpha with
 * 0.1.
 */
private val backing = Color.Black.copy(alpha = 0.55f)
