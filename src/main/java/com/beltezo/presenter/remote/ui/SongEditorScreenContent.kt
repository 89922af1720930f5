/*
 * Lays out a song editing screen as Compose UI that keeps no state of its own: the draft, the
 * editor state and three visibility flags come from the caller. Every edit goes back out through
 * onChange as a transform of the current draft rather than as a finished value. The top bar, the
 * scrolling content and the two dialogs share the same MutableState flags, so a button in one part
 * opens a dialog drawn by another. Back presses and the close icon call close, while only the
 * discard dialog's confirm button calls onClose.
 */
package com.beltezo.presenter.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.beltezo.presenter.remote.R
import com.beltezo.presenter.remote.data.SongDraft

/**
 * The caller owns the three flags, and this code writes them directly, so they must survive
 * recomposition on the caller's side.
 */
@Composable
@Suppress("LongParameterList")
internal fun SongEditorScreenContent(
    draft: SongDraft,
    savesTo: String,
    showDetails: MutableState<Boolean>,
    showPaste: MutableState<Boolean>,
    askDiscard: MutableState<Boolean>,
    editor: SongEditor,
    onChange: ((SongDraft) -> SongDraft) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    close: () -> Unit,
) {
    // System back goes through the same close callback as the close icon, so both exits behave
    // alike.
    BackHandler(onBack = close)
    // imePadding shrinks the scaffold above the on-screen keyboard, so the lower slide fields stay
    // reachable while typing.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            SongEditorTopBar(
                draft = draft,
                savesTo = savesTo,
                editor = editor,
                showPaste = showPaste,
                onSave = onSave,
                close = close,
            )
        },
    ) { innerPadding ->
        SongEditorContent(
            draft = draft,
            innerPadding = innerPadding,
            editor = editor,
            showDetails = showDetails,
            onChange = onChange,
        )
    }

    // replaces is also true when draft.slides is empty, since all() holds on an empty list. A
    // paste applies through onChange as a transform of the current draft, then hides the dialog.
    if (showPaste.value) {
        PasteWordsDialog(
            replaces = draft.slides.all { it.text.isBlank() },
            onPaste = { words ->
                onChange { withPastedWords(words) }
                showPaste.value = false
            },
            onDismiss = { showPaste.value = false },
        )
    }

    // The dialog shows only while askDiscard is true; tapping outside it or choosing Keep editing
    // clears the flag and leaves the draft untouched.
    if (askDiscard.value) {
        AlertDialog(
            onDismissRequest = { askDiscard.value = false },
            confirmButton = {
                DiscardDialogConfirm(askDiscard, onClose)
            },
            dismissButton = {
                DiscardDialogDismiss(askDiscard)
            },
            title = { Text(stringResource(R.string.songs_editorDiscardTitle)) },
            text = {
                DiscardDialogText(draft)
            },
        )
    }
}

/**
 * The title falls back from the draft name to a label chosen by whether the editor has an original
 * song.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SongEditorTopBar(
    draft: SongDraft,
    savesTo: String,
    editor: SongEditor,
    showPaste: MutableState<Boolean>,
    onSave: () -> Unit,
    close: () -> Unit,
) = TopAppBar(
    title = {
        Column {
            // ifBlank treats a name made only of spaces as missing; with no original the label is
            // New song, otherwise Edit song.
            Text(
                draft.name.ifBlank { if (editor.original == null) "New song" else "Edit song" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // savesTo is shown as given, with no fallback when it is empty.
            Text("Saves to $savesTo", style = MaterialTheme.typography.bodySmall)
        }
    },
    navigationIcon = { IconButton(onClick = close) { Icon(Icons.Default.Close, contentDescription = "Close") } },
    actions = {
        TextButton(onClick = { showPaste.value = true }) { Text("Paste words") }
        TextButton(onClick = onSave) { Text("Save") }
    },
)

/** The editor's error, the song details, the play order and one card per slide. */
@Composable
private fun SongEditorContent(
    draft: SongDraft,
    innerPadding: PaddingValues,
    editor: SongEditor,
    showDetails: MutableState<Boolean>,
    onChange: (SongDraft.() -> SongDraft) -> Unit,
) = LazyColumn(
    modifier = Modifier.padding(innerPadding),
    contentPadding = PaddingValues(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    // The error item sits at the top of the list and appears only while editor.error is non-null.
    editor.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
    // Tapping the Details row flips showDetails, which swaps the arrow icon and adds or drops the
    // fields item below it.
    item {
        ListItem(
            headlineContent = { Text("Details") },
            modifier = Modifier.clickable { showDetails.value = !showDetails.value },
            trailingContent = { Icon(if (showDetails.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null) },
        )
    }
    // All detail fields share one lazy item, so they are composed only while the section is
    // expanded.
    if (showDetails.value) item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field writes back through onChange with copy, which changes one property and
            // keeps the rest of the draft.
            DetailField("Name", draft.name) { v -> onChange { copy(name = v) } }
            DetailField("Category", draft.category) { v -> onChange { copy(category = v) } }
            DetailField("Author", draft.author) { v -> onChange { copy(author = v) } }
            DetailField("Copyright", draft.copyright) { v -> onChange { copy(copyright = v) } }
            DetailField("CCLI", draft.ccli) { v -> onChange { copy(ccli = v) } }
        }
    }
    // The play order line appears only for arranged drafts.
    if (draft.arranged) item { Text("Play order: ${draft.orderText}", style = MaterialTheme.typography.bodyMedium) }
    // Each card indexes into draft.slides. Keys come from SongSlideKey with a selector that
    // returns each slide's id, and Compose requires lazy keys to be unique.
    items(
        draft.slides.size,
        key = SongSlideKey({ _, slide -> slide.id }, draft.slides),
        contentType = SongSlideContentType(draft.slides),
    ) { i -> Card { SlideEditorCardContent(draft.slides[i], i, draft, onChange) } }
    // The add button is always the last item, after every slide card.
    item { AddSlideButtonItem(onChange) }
}

/**
 * Confirm clears the flag before calling onClose, so the dialog does not reopen if the screen
 * stays shown.
 */
@Composable
private fun DiscardDialogConfirm(askDiscard: MutableState<Boolean>, onClose: () -> Unit) =
    TextButton(onClick = { askDiscard.value = false; onClose() }) { Text("Discard") }

/**
 * Keep editing only hides the dialog.
 */
@Composable
private fun DiscardDialogDismiss(askDiscard: MutableState<Boolean>) =
    TextButton(onClick = { askDiscard.value = false }) { Text("Keep editing") }

/**
 * Names the song in the warning, or says this song when the name is blank.
 */
@Composable
private fun DiscardDialogText(draft: SongDraft) =
    Text("Your changes to ${draft.name.ifBlank { "this song" }} will be lost.")
