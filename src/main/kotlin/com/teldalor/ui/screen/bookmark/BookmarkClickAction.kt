/*
 * A click handler object for one bookmark row that can be passed wherever a () -> Unit is
 * expected; it reads the sort and selection flags at click time to decide whether the click does
 * nothing, toggles selection, or opens the bookmark's path.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BookmarkClickAction(
    private val bookmark: DrawerBookmark,
    private val scope: CoroutineScope,
    private val navigator: AppNavigator,
    private val isSortMode: MutableState<Boolean>,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<Long>,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        // Clicks are ignored while reordering
        if (isSortMode.value) {
            return
        }
        if (isSelectionMode.value) {
            toggleSelection(selectedIds, isSelectionMode, bookmark.id)
        } else {
            // The path update is launched off the main thread and not awaited, so pop below runs
            // at once.
            scope.launch(Dispatchers.Default) {
                fileState.updatePath(bookmark.path)
            }
            navigator.pop()
        }
    }
}
