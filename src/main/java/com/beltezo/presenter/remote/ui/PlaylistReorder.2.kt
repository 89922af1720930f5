package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.beltezo.presenter.remote.data.MediaItem

/**
 * Emits the playlist rows in [reorder]'s current order, each with a drag handle and
 * accessibility actions to move it up or down.
 */
internal fun LazyListScope.reorderablePlaylist(
    entries: List<MediaItem>,
    reorder: PlaylistReorder,
    notOnPc: (MediaItem) -> Boolean,
    canGoLive: (MediaItem) -> Boolean,
    onPlay: (MediaItem) -> Unit,
    onRemove: (Int) -> Unit,
) {
    // Each value in order is an index into entries, listed in display order.
    val order = reorder.order
    // Emitting nothing here avoids reading entries with an index from an order that does not fit
    // it.
    if (order.size != entries.size) return // order doesn't match the entries yet
    // Keyed by the original index (not position), so rows keep their identity and animate
    // into their new slots via animateItem as the order changes.
    itemsIndexed(order, key = { _, original -> original }) { screenPosition, original ->
        val item = entries[original]
        // Compared by original index, so the flag stays with the row while its screen position
        // changes.
        val dragging = reorder.dragging == original
        // The dragged row skips animateItem and follows dragY directly, with zIndex keeping it
        // drawn above the rows it passes.
        Surface(
            modifier = (if (dragging) Modifier.zIndex(1f).graphicsLayer { translationY = reorder.dragY } else Modifier.animateItem())
                .semantics(mergeDescendants = false) {
                    // These take the screen position, not the original index, so the first row
                    // gets no "Move up" and the last row gets no "Move down".
                    customActions = listOfNotNull(
                        if (screenPosition > 0) CustomAccessibilityAction("Move up") { reorder.step(screenPosition, -1) } else null,
                        if (screenPosition < entries.lastIndex) CustomAccessibilityAction("Move down") { reorder.step(screenPosition, 1) } else null,
                    )
                },
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = if (dragging) 6.dp else 0.dp,
            shadowElevation = if (dragging) 6.dp else 0.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = item.name,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = canGoLive(item)) { onPlay(item) }
                        .padding(16.dp),
                    color = if (notOnPc(item)) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
                // Removal is by original index into entries, not by screen position.
                IconButton(onClick = { onRemove(original) }) {
                    Icon(Icons.Default.RemoveCircleOutline, "Remove ${item.name} from playlist")
                }
                // No description, because screen reader users reorder through the custom actions
                // above.
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .pointerInput(reorder, original) {
                            // Keyed on reorder and original, so the detector restarts if either
                            // changes.
                            detectDragGestures(
                                onDragStart = { reorder.start(original) },
                                onDragEnd = reorder::end,
                                onDragCancel = reorder::cancel,
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    reorder.drag(dragAmount.y)
                                },
                            )
                        },
                )
            }
        }
    }
}
