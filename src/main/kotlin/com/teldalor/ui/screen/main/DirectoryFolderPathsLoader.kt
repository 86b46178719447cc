/*
 * Returns the paths of the folder entries in a directory listing from FileState; a failed listing
 * is returned as the same failure.
 */
package com.teldalor.ui.screen.main

import com.teldalor.ui.state.file.FileState

internal class DirectoryFolderPathsLoader(
    private val fileState: FileState,
) {
    suspend operator fun invoke(directoryPath: String): Result<List<String>> =
        fileState.getFileAndFolder(directoryPath).fold(
            onSuccess = { files ->
                Result.success(files.filter { it.isDirectory }.map { it.path })
            },
            onFailure = { Result.failure(it) },
        )
}
