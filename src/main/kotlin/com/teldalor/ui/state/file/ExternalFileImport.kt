package com.teldalor.ui.state.file

import com.teldalor.data.file.FileSimpleInfo

/**
 * Files from outside the app (the system clipboard) to be copied into the folder [targetPath].
 */
data class PreparedExternalFileBatch(
    val files: List<FileSimpleInfo>,
    val targetPath: String,
)

/**
 * How a paste of outside files went: [Started] with the number of copy tasks queued, [Empty] when
 * there were no files, [Cancelled] when the conflict dialog was cancelled, [Failed] with its error.
 */
sealed interface ExternalFileImportResult {
    data class Started(val count: Int) : ExternalFileImportResult
    data object Empty : ExternalFileImportResult
    data object Cancelled : ExternalFileImportResult
    data class Failed(val error: Throwable) : ExternalFileImportResult
}
