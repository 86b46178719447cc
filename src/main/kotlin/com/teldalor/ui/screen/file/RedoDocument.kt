/*
 * Runs the document's redo and passes its outcome, with localError, to reportFailure.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument

suspend fun redoDocument(
    document: FileEditorDocument,
    localError: MutableState<String?>,
) {
    reportFailure(localError, document.redo())
}
