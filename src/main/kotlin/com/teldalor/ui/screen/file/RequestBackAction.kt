/*
 * Builds a callback that, each time it is invoked, calls requestBack with the captured onBack,
 * state and discard-dialog flag.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.editor.FileEditorDocumentState

fun requestBackAction(
    onBack: () -> Unit,
    state: State<FileEditorDocumentState>,
    showDiscardDialog: MutableState<Boolean>,
): () -> Unit = {
    requestBack(
        onBack = onBack,
        state = state,
        showDiscardDialog = showDiscardDialog,
    )
}
