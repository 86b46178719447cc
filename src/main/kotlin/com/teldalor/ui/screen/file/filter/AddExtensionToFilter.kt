/*
 * Appends one extension to a filter's list, saves it under that filter's id, then reloads the
 * filter by the screen's filter id and hands it to the callback.
 */
package com.teldalor.ui.screen.file.filter

import com.teldalor.db.FileFilter
import com.teldalor.ui.state.file.FileFilterState

internal suspend fun addExtensionToFilter(
    fileFilterState: FileFilterState,
    fileFilter: FileFilter,
    onUpdateFilter: (FileFilter) -> Unit,
    screen: FileFilterManagerScreen,
    extension: String,
) {
    // The copy keeps the passed filter unchanged; a duplicate extension is appended again.
    val extensions = fileFilter.extensions.toMutableList()
    extensions += extension
    val id = fileFilter.id
    fileFilterState.updateFileFilter(extensions, id = id)
    val newFileFilter = fileFilterState.getFileFilter(screen.filterId)
    onUpdateFilter(newFileFilter)
}
