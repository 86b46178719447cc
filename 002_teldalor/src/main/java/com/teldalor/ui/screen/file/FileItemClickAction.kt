/*
 * Decides what a tap on a file list item does. In selection mode, a tap on a file toggles its
 * selection. Any other tap opens the item through the recent-files state, in a coroutine on the
 * Default dispatcher.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FileItemClickAction(
    private val isSelectionMode: Boolean,
    private val item: FileSimpleInfo,
    private val toggleSelection: () -> Unit,
    private val scope: CoroutineScope,
    private val fileRecentState: FileRecentState,
    private val fileState: FileState,
    private val homeState: HomeState,
) : () -> Unit {
    override fun invoke() {
        // Directories are opened even in selection mode, and only files toggle.
        if (isSelectionMode && !item.isDirectory) {
            toggleSelection()
        } else {
            scope.launch(Dispatchers.Default) {
                fileRecentState.openFileItem(
                    item = item,
                    fileState = fileState,
                    homeState = homeState,
                )
            }
        }
    }
}
