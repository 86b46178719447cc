/*
 * Discards the document's recovery data, passing the outcome and localError to reportFailure.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument

suspend fun discardRecovery(
    document: FileEditorDocument,
    localError: MutableState<String?>,
) {
    reportFailure(localError, document.discardRecovery())
}
