/*
 * Fills Compose state with a property summary for a selection of files and folders. Each run
 * clears the error text, seeds the summary with the selection counts and raises the traversal flag
 * if any entry is a directory. FileState pushes updated summaries through a callback, and a failed
 * result becomes the error text.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FilePropertySummary
import com.teldalor.ui.state.file.FileState
import strings.AppStrings

internal class BatchFileInfoLoader(
    private val selectedFileCount: Int,
    private val selectedFolderCount: Int,
    private val fileInfos: List<FileSimpleInfo>,
    private val fileState: FileState,
    private val errorText: MutableState<String>,
    private val propertySummary: MutableState<FilePropertySummary?>,
    private val isTraversing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        errorText.value = ""
        propertySummary.value = FilePropertySummary(
            selectedFileCount = selectedFileCount,
            selectedFolderCount = selectedFolderCount,
        )
        // Only folders need a recursive walk, so only they show the traversal indicator
        isTraversing.value = fileInfos.any { it.isDirectory }
        try {
            fileState.summarizeFileProperties(
                fileInfos,
                BatchFileInfoSummaryCallback(propertySummary)::invoke,
            ).onFailure { error ->
                errorText.value = error.message ?: AppStrings.ui_operation_failed
            }
        } finally {
            // In finally, so the flag also drops on exception or cancellation.
            isTraversing.value = false
        }
    }
}
