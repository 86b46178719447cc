/*
 * Turns a tap on one bookmark row into a zero-argument function. What the tap does depends on two
 * mode flags, which are read when the tap happens rather than when the action is built. When
 * neither mode is on, the tap opens the bookmark in the background and leaves the screen.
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

/**
 * Tap routes by mode: sort mode ignores the tap, selecting toggles membership, and the
 * default opens the bookmark then pops the screen.
 */
internal class BookmarkTapAction(
    private val bookmark: DrawerBookmark,
    private val scope: CoroutineScope,
    private val navigator: AppNavigator,
    private val isSortMode: MutableState<Boolean>,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<Long>,
    private val fileState: FileState,
) : () -> Unit {
    override operator fun invoke() {
        // Branch order matters here. Sort mode is checked first, so a tap in sort mode never
        // changes the selection, even when selection mode is also on.
        when {
            readSortMode(isSortMode) -> {}
            readSelectionMode(isSelectionMode) -> toggleSelection(selectedIds, isSelectionMode, bookmark.id)
            else -> {
                // The open is launched on Dispatchers.Default and not awaited. As a result, pop()
                // runs at once, before openBookmark finishes.
                scope.launch(Dispatchers.Default) { openBookmark(fileState, bookmark) }
                navigator.pop()
            }
        }
    }
}
