/*
 * Callback that takes a chosen path string and passes it to the file state on a background
 * coroutine.
 */
package com.teldalor.ui.components.appbar

import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SelectedPathHandler(
    private val scope: CoroutineScope,
    private val fileState: FileState,
) : (String) -> Unit {

    override fun invoke(selectedPath: String) {
        // Launching returns immediately, and the update runs on the Default dispatcher.
        scope.launch(Dispatchers.Default) {
            fileState.updatePath(
                path = selectedPath,
            )
        }
    }
}
