/*
 * Pastes pending files into the folder at the current path. The copy and move flags are checked
 * independently, so both run when both are set.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.State

import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

private suspend fun pasteFilesCoroutine(fileState: FileState,
                                homeState: HomeState,
                                isPasteCopyFile: State<Boolean>,
                                path: State<String>,
                                isPasteMoveFile: State<Boolean>,) {
    if (isPasteCopyFile.value) {
        // Target folder could not be resolved: nothing to paste into
        val info = fileState.getFile(path.value).getOrNull()
        // Copy takes the resolved folder info, while move below takes only the path string.
        if (info != null) homeState.pasteCopyFile(info)
    }
    if (isPasteMoveFile.value) {
        homeState.pasteMoveFile(path.value)
    }
}
