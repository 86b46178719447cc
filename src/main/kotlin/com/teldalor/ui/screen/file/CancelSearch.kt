/*
 * Forwards a search cancellation to the given document, with no error handling.
 */
package com.teldalor.ui.screen.file

import com.teldalor.editor.FileEditorDocument

internal suspend fun cancelSearch(
    document: FileEditorDocument,
) {
    document.cancelSearch()
}
