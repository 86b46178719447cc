/*
 * Click handler for a file list item. In selection mode a plain file toggles its selection.
 * Directories, and any item outside selection mode, are opened in a background coroutine.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OnClickAction(
    private val isSelectionMode: Boolean,
    private val item: FileSimpleInfo,
    private val toggleSelection: () -> Unit,
    private val scope: CoroutineScope,
    private val fileRecentState: FileRecentState,
    private val fileState: FileState,
    private val homeState: HomeState,
) : () -> Unit {
    override fun invoke() {
        // Directories skip the selection branch, so tapping a folder while selecting still opens
        // it.
        if (isSelectionMode && !item.isDirectory) {
            toggleSelection()
        } else {
            // Runs on Dispatchers.Default, so invoke returns at once without waiting for the open
            // to finish.
            scope.launch(Dispatchers.Default) {
                openFileItem(
                    fileRecentState = fileRecentState,
                    item = item,
                    fileState = fileState,
                    homeState = homeState,
                )
            }
        }
    }
}
