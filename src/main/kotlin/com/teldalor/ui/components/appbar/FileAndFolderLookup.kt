/*
 * Suspending lookup that forwards a path to the file state and returns its Result unchanged.
 */
package com.teldalor.ui.components.appbar

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileState

internal class FileAndFolderLookup(
    private val fileState: FileState,
) {

    suspend operator fun invoke(path: String): Result<List<FileSimpleInfo>> =
        fileState.getFileAndFolder(path)
}
