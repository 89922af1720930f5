/*
 * Draws the Material remove-circle outline icon for one media item; the icon itself handles no
 * clicks.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.beltezo.presenter.remote.data.MediaItem

/**
 * Icon for removing an item from the playlist.
 */
@Composable
internal fun RemoveFromPlaylistIcon(item: MediaItem) {
    // Screen readers hear the item's name, telling them which entry would be removed.
    Icon(
        imageVector = Icons.Default.RemoveCircleOutline,
        contentDescription = "Remove ${item.name} from playlist",
    )
}
