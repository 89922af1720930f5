package com.beltezo.presenter.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.beltezo.presenter.remote.R
import com.beltezo.presenter.remote.data.SongDraft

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
    // System back runs the same close as the top bar; onClose is reached here only through the
    // discard dialog's confirm button.
    BackHandler(onBack = close)
    // imePadding keeps the editor above the soft keyboard.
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

    // noTitleLines is also true when draft.slides is empty, since all() holds on an empty list. A
    // paste applies through onChange as a transform of the current draft, then hides the dialog.
    if (showPaste.value) {
        PasteWordsDialog(
            noTitleLines = draft.slides.all { it.text.isBlank() },
            onPaste = { words ->
                onChange { d -> d.withPastedWords(words) }
                showPaste.value = false
            },
            onDismiss = { showPaste.value = false },
        )
    }

    // Dismissing outside the buttons only clears the flag and leaves the draft as it is.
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
