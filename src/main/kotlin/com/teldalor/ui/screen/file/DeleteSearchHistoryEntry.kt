/*
 * Removes one search history entry from the document, clearing any earlier error first and writing
 * a failure into localError.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorSearchHistoryEntry
import com.teldalor.editor.FileEditorDocument

internal suspend fun deleteSearchHistoryEntry(
    document: FileEditorDocument,
    entry: EditorSearchHistoryEntry,
    localError: MutableState<String?>,
) {
    localError.value = null
    document.deleteSearchHistory(entry).reportFailure(localError)
}
