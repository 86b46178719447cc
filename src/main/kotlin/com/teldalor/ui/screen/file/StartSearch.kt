/*
 * Starts a search on the document with the given request, after clearing any previous error, and
 * writes a failed start into localError.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorSearchRequest
import com.teldalor.editor.FileEditorDocument

internal suspend fun startSearch(
    document: FileEditorDocument,
    request: EditorSearchRequest,
    localError: MutableState<String?>,
) {
    localError.value = null
    document.startSearch(request).reportFailure(localError)
}
