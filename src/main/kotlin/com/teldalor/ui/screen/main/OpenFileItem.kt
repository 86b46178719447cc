/*
 * Opens a named file entry: a directory becomes the new current path, and any other file is opened
 * with highlighting.
 */
package com.teldalor.ui.screen.main

import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

internal suspend fun openFileItem(
    fileState: FileState,
    item: String,
    homeState: HomeState,
) {
    // Returns without doing anything when the lookup fails.
    val fileObject = fileState.getFile(item).getOrNull() ?: return
    if (fileObject.isDirectory) {
        homeState.clearAutoHighlightIfNeeded()
        fileState.updatePath(fileObject.path)
    } else {
        homeState.openPathWithHighlight(fileObject.path)
    }
}
