/*
 * Shows a full-width dialog for editing a song draft and guards its dismissal, so that closing
 * with unsaved changes raises a discard-confirmation flag instead of closing. The discard,
 * paste-words and details flags live in rememberSaveable state and go down to the content
 * composable with the caller's callbacks. Edits leave through onChange as draft-to-draft
 * transforms, while saving and closing are left to the caller. A separate paste dialog counts the
 * slides in pasted text and allows confirming only when there is at least one.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.beltezo.presenter.remote.data.SongDraft

/**
 * Editor dialog for a song draft. [title] names where the song saves to (the PC); null means this
 * device.
 */
@Composable
fun SongEditorScreen(
    editor: SongEditor,
    title: String?,
    onChange: (transform: (SongDraft) -> SongDraft) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    // The draft is read once per composition and handed down, so the content composable renders
    // from the same snapshot as the flags beside it.
    val draft = editor.draft
    val confirmDiscard = rememberSaveable { mutableStateOf(false) }
    val showPasteWords = rememberSaveable { mutableStateOf(false) }
    // Read from editor.original only on first composition and restored after recreation, so later
    // changes to editor.original do not update it; only the content changes it (it shows the
    // details, so a new song opens with them shown).
    val showDetails = rememberSaveable { mutableStateOf(editor.original == null) }
    // Both the dialog's own dismiss requests and the content composable receive this lambda, so
    // every dismissal path checks editor.changed first; an unchanged draft closes at once.
    val onDismiss = {
        if (editor.changed) confirmDiscard.value = true else onClose()
    }
    // Keep tapping outside from dropping the editor on the floor.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A null title falls back to the label "this device", matching the KDoc meaning of null.
        SongEditorScreenContent(draft, title ?: "this device", showDetails, showPasteWords, confirmDiscard, editor, onChange, onSave, onClose, onDismiss)
    }
}


/**
 * Hoisted state: the caller owns the value and must feed each change back, or typing has no
 * visible effect.
 */
@Composable
internal fun DetailField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun PasteWordsDialog(replaces: Boolean, onPaste: (String) -> Unit, onDismiss: () -> Unit) {
    // Kept in saveable state so half-pasted text survives recreation while the dialog is open.
    var text by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition, so each keystroke updates both the enabled state and the
    // button label.
    val slides = SongDraft.splitIntoSlides(text).size
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Paste words") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // When replaces is true the appended part is empty and only the blank-line hint
                // shows.
                Text(
                    "A blank line starts a new slide." +
                        if (replaces) "" else " The slides are added after the song's slides.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    minLines = 6,
                    maxLines = 14,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onPaste(text) }, enabled = slides > 0) {
                // With replaces true and three slides this reads "Replace with 3 slides".
                Text(if (replaces) "Replace with $slides slides" else "Add $slides slides")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
