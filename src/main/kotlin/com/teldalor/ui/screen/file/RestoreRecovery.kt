/*
 * Restores recovery data and passes the outcome, with localError, to reportFailure.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.editor.FileEditorDocument
import com.teldalor.editor.FileEditorDocumentState

suspend fun restoreRecovery(
    document: FileEditorDocument,
    state: State<FileEditorDocumentState>,
    localError: MutableState<String?>,
) {
    // When the state says the recovery source changed, the restore is told to override that
    // conflict.
    val recoverySourceChanged = state.value.recoverySourceChanged
    reportFailure(localError, document.restoreRecovery(overrideSourceConflict = recoverySourceChanged))
}
