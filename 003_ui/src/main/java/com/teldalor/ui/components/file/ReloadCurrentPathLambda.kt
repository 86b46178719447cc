/*
 * Packages the reload of the current path as a suspending function object that takes a
 * CoroutineScope. Kotlin treats this type the same as a block with a CoroutineScope receiver. Each
 * invoke call hands the captured values and the files, loading, exception and error-message
 * holders to loadFilesFromPath.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body used for current-path reload; loads the files of the current path.
 */
internal class ReloadCurrentPathLambda(
    private val directoryReferences: Map<String, FileSimpleInfo>,
    private val deskType: DiskBase?,
    private val dataSource: FileSelectorDataSource,
    private val files: MutableState<List<FileSimpleInfo>>,
    private val exception: MutableState<Throwable?>,
    private val refreshErrorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val path: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // path is passed as its MutableState holder, so loadFilesFromPath sees the value it holds
        // when the coroutine runs, not the value at construction.
        loadFilesFromPath(
            path = path,
            dataSource = dataSource,
            directoryReferences = directoryReferences,
            deskType = deskType,
            files = files,
            isLoading = isLoading,
            exception = exception,
            refreshErrorMessage = refreshErrorMessage
        )
    }
}
