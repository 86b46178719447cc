/*
 * Reloads what the file screen shows: it clears the shared error, chooses between a full
 * initialize and a reload of the current page using the latest state, then reports any failure.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.editor.FileEditorDocument
import com.teldalor.editor.FileEditorDocumentState

internal suspend fun refreshPage(
    document: FileEditorDocument,
    localError: MutableState<String?>,
    stateDelegate: State<FileEditorDocumentState>,
) {
    localError.value = null
    // Initialize when no pages are known yet, otherwise reload the current page.
    val result =
        if (currentDocumentState(stateDelegate).pageCount <= 0L) {
            document.initialize()
        } else {
            document.goToPage(currentDocumentState(stateDelegate).pageIndex)
        }
    // Both branches produce a result, so this one report covers either path.
    result.reportFailure(localError)
}
