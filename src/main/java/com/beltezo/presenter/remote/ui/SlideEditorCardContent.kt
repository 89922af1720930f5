/*
 * Renders the editing fields for one slide of a song draft inside a card column. Every edit goes
 * through onChange as a function applied to the SongDraft, so the caller owns the draft and
 * applies each change. The slide's position is looked up again with indexOf when the edit is
 * applied. The composed index only drives labels and which buttons are enabled.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.beltezo.presenter.remote.data.SlideDraft
import com.beltezo.presenter.remote.data.SongDraft

@Composable
internal fun ColumnScope.SlideEditorCardContent(
  slide: SlideDraft,
  index: Int,
  song: SongDraft,
  onChange: (SongDraft.() -> SongDraft) -> Unit,
) {
  Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Title + per-slide reorder/delete.
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Edits find the slide with indexOf on the draft they are applied to instead of using index.
      // The label is 1-based, so index 0 reads Slide 1.
      OutlinedTextField(
        value = slide.title,
        onValueChange = { v -> onChange { updateSlide(indexOf(slide), title = v) } },
        label = { Text("Slide ${index + 1} label") },
        singleLine = true,
        modifier = Modifier.weight(1f),
      )
      // Disabled on the first slide, so moving up never asks for position -1.
      IconButton(
        onClick = { onChange { moveSlide(indexOf(slide), indexOf(slide) - 1) } },
        enabled = index > 0,
      ) { Icon(Icons.Default.ArrowUpward, contentDescription = "Move Slide ${index + 1} Up") }
      // Disabled on the last slide: with three slides, index 2 equals lastIndex and cannot move
      // down.
      IconButton(
        onClick = { onChange { moveSlide(indexOf(slide), indexOf(slide) + 1) } },
        enabled = index < song.slides.lastIndex,
      ) { Icon(Icons.Default.ArrowDownward, contentDescription = "Move Slide ${index + 1} Down") }
      // Disabled when only one slide is left, so this button never empties the song.
      IconButton(
        onClick = { onChange { removeSlide(indexOf(slide)) } },
        enabled = song.slides.size > 1,
      ) { Icon(Icons.Default.Delete, contentDescription = "Delete Slide ${index + 1}") }
    }

    // The slide's on-screen text.
    OutlinedTextField(
      value = slide.text,
      onValueChange = { v -> onChange { updateSlide(indexOf(slide), text = v) } },
      label = { Text("Text") },
      modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
      keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
      minLines = 3,
    )

    // Picture and camera settings aren't editable here; only note that they stay unchanged.
    if (slide.base != null && (slide.base.imageSource.isNotBlank() || slide.base.embedCameraFeed)) {
      // Shown only when the slide has a base with a non-blank image source or an embedded camera
      // feed; other slides get no note.
      Text(
        "This slide's picture and camera are kept as they are.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}
