package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem

/**
 * Item row content with a custom end-of-row slot.
 */
internal fun IndentedItemRowContent(
    items: List<IndexedValue<MediaItem>>,
    tab: LibraryTab,
    standalone: Boolean,
    state: RemoteUiState,
    onPlay: (LibraryTab, MediaItem) -> Unit,
    trailing: @Composable (IndexedValue<MediaItem>) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val entry = items[i]
    val item = entry.value
    MediaRow(
        item = item,
        true,
        notOnPc = songNotOnThisDevice(standalone, state, item),
        trailing = { trailing(entry) },
        enabled = canGoLive(standalone, item),
        onClick = { onPlay(tab, entry.value) },
    )
}
