/*
 * Reloads the document with force set, passing the outcome and localError to reportFailure.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument

suspend fun reloadDocument(
    document: FileEditorDocument,
    localError: MutableState<String?>,
) {
    reportFailure(localError, document.reload(force = true))
}
