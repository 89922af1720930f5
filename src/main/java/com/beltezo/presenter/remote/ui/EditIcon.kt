/*
 * Draws the Material edit icon for a single media item.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.beltezo.presenter.remote.data.MediaItem

@Composable
internal fun EditIcon(item: MediaItem) {
    // Screen readers announce "Edit" followed by the item's name.
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Edit ${item.name}",
    )
}
