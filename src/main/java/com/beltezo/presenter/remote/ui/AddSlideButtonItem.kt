/*
 * Draws a full-width outlined Add Slide button for a lazy list; clicking it hands onChange an edit
 * that calls addSlide on the song draft.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.beltezo.presenter.remote.data.SongDraft

@Composable
internal fun LazyItemScope.AddSlideButtonItem(onChange: (SongDraft.() -> SongDraft) -> Unit) {
  OutlinedButton(
    onClick = { onChange { addSlide() } },
    modifier = Modifier.fillMaxWidth(),
  ) {
    Icon(Icons.Default.Add, contentDescription = null)
    // The leading spaces keep the label apart from the icon, which has no content description.
    Text("  Add Slide")
  }
}
