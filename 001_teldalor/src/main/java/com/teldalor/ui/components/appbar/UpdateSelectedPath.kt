/*
 * Suspending wrapper that sets the file state's path to the one fixed at construction, inside the
 * caller's coroutine.
 */
package com.teldalor.ui.components.appbar

import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope

internal class UpdateSelectedPath(
    private val fileState: FileState,
    private val selectedPath: String,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fileState.updatePath(
            path = selectedPath,
        )
    }
}
