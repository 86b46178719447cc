/*
 * Starts a move of just this one item. It ends any pending copy or move paste, replaces the
 * checked selection with the item, and then begins the move.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.HomeState

internal class MoveFileAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
    private val isPasteCopyFile: State<Boolean>,
    private val isPasteMoveFile: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Pending pastes are cancelled before the new selection is built.
        if (isPasteCopyFile.value) {
            homeState.cancelCopyFile()
        }
        if (isPasteMoveFile.value) {
            homeState.cancelMoveFile()
        }
        // Clearing first means the checked list holds only this item when moveFile is called.
        homeState.clearCheckedFiles()
        homeState.checkedFileSimpleInfo.add(item)
        homeState.moveFile()
    }
}
