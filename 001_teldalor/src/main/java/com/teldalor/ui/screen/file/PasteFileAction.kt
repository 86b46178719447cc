/*
 * Launches a coroutine that pastes pending copied or moved files into the given item. The two
 * paste flags are read inside the coroutine, so their values when it runs decide what happens.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PasteFileAction(
    private val scope: CoroutineScope,
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
    private val isPasteCopyFile: State<Boolean>,
    private val isPasteMoveFile: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Each flag is checked on its own, so if both are true a copy paste runs before a move
            // paste in the same coroutine.
            if (isPasteCopyFile.value) {
                homeState.pasteCopyFile(item)
            }
            if (isPasteMoveFile.value) {
                // The move paste gets only the item's path, while the copy paste gets the whole
                // item.
                homeState.pasteMoveFile(item.path)
            }
        }
    }
}
