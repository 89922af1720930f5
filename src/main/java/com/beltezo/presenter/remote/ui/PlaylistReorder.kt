package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import kotlin.math.abs

/**
 * Drag-to-reorder (and move up/down) for the playlist list.
 *
 * The row follows the finger ([offset]). Crossing more than half of a neighbour only
 * reorders the local [order]; [onMove] is called once on [end], not per crossing.
 */
class PlaylistReorder(
    size: Int,
    private val listState: LazyListState,
    private val onMove: (from: Int, to: Int) -> Unit,
) {
    /**
     * Maps position to original index. Keys are 0 until size, so a key is also the row's starting
     * position.
     */
    var order by mutableStateOf((0 until size).toList())
        private set
    var dragging: Int? by mutableStateOf(null)
        private set
    var offset by mutableFloatStateOf(0f)
        private set

    fun start(key: Int) {
        dragging = key
        offset = 0f
    }

    fun drag(delta: Float) {
        val key = dragging ?: return
        offset += delta
        val info = listState.layoutInfo
        val mine = info.visibleItemsInfo.firstOrNull { it.key == key } ?: return
        // Layout can lag a swap just made. Skipping until it catches up prevents swapping the same
        // pair twice.
        if (mine.index != order.indexOf(key)) return
        val neighbour = when {
            // Only Int-keyed rows count as neighbours; rows with other keys are never swapped
            // past.
            offset > 0 -> info.visibleItemsInfo.firstOrNull { it.index == mine.index + 1 && it.key is Int }
            offset < 0 -> info.visibleItemsInfo.firstOrNull { it.index == mine.index - 1 && it.key is Int }
            else -> null
        }
        if (neighbour != null && abs(offset) > neighbour.size / 2f) {
            // Keep the first visible item in place when it takes part in the swap.
            val first = listState.firstVisibleItemIndex
            val firstOffset = listState.firstVisibleItemScrollOffset
            // Rebases offset onto the new slot. Example: neighbour size 80, offset 50 gives -30,
            // and the row stays under the finger.
            offset += if (offset > 0) -neighbour.size else neighbour.size
            order = order.toMutableList().apply { add(neighbour.index, removeAt(mine.index)) }
            if (mine.index == first || neighbour.index == first) {
                listState.requestScrollToItem(first, firstOffset)
            }
        } else {
            // Edge auto-scroll: only once the item actually overflows the viewport.
            val top = mine.offset + offset
            val overflow = when {
                top < info.viewportStartOffset -> top - info.viewportStartOffset
                top + mine.size > info.viewportEndOffset ->
                    top + mine.size - info.viewportEndOffset
                else -> 0f
            }
            // Only the distance actually scrolled is added, so the row stops following once the
            // list can't scroll further.
            if (overflow != 0f) offset += listState.dispatchRawDelta(overflow)
        }
    }

    fun end() {
        val key = dragging ?: return
        dragging = null
        offset = 0f
        val to = order.indexOf(key)
        // from is the original position (the key), so a row dropped back where it started reports
        // no move.
        if (to >= 0 && to != key) onMove(key, to)
    }

    fun cancel() {
        dragging = null
        offset = 0f
        // Sorting the keys restores the original 0 until size order.
        order = order.sorted()
    }

    /** Move by one slot without dragging; false at the ends. */
    fun step(position: Int, by: Int): Boolean {
        val to = position + by
        if (to !in order.indices) return false
        // from is the key held at this position, not the position itself.
        onMove(order[position], to)
        return true
    }
}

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
        // The dragged row skips animateItem and follows offset directly, with zIndex keeping it
        // drawn above the rows it passes.
        Surface(
            modifier = (if (dragging) Modifier.zIndex(1f).graphicsLayer { translationY = reorder.offset } else Modifier.animateItem())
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
