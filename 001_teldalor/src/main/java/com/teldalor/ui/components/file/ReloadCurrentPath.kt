/*
 * Reloads the folder that pathState names by passing the same states to loadFilesFromPath; it
 * hands over the pathState object itself rather than its string value.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileSimpleInfo

// Перезагрузка текущей папки: передаёт состояния в loadFilesFromPath().
private suspend fun reloadCurrentPath(
    dataSource: FileSelectorDataSource,
    files: MutableState<List<FileSimpleInfo>>,
    exception: MutableState<Throwable?>,
    refreshErrorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    pathState: MutableState<String>
) {
    loadFilesFromPath(
        dataSource = dataSource,
        files = files,
        exception = exception,
        refreshErrorMessage = refreshErrorMessage,
        isLoading = isLoading,
        path = pathState
    )
}
