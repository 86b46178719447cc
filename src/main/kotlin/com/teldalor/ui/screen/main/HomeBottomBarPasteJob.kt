/*
 * Runs pending pastes into the current path. A copy first looks up the file info for that path,
 * and a move passes the path itself.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.State

import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

internal class HomeBottomBarPasteJob(
    private val fileState: FileState,
    private val homeState: HomeState,
    private val isPasteCopyFile: State<Boolean>,
    private val path: State<String>,
    private val isPasteMoveFile: State<Boolean>,
) {
    suspend operator fun invoke() {
        if (isPasteCopyFile.value) {
            // A failed lookup returns early, which also skips the move check below.
            val fileSimpleInfo = fileState.getFile(path.value).getOrNull() ?: return
            homeState.pasteCopyFile(fileSimpleInfo)
        }
        if (isPasteMoveFile.value) {
            homeState.pasteMoveFile(path.value)
        }
    }
}
