package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
