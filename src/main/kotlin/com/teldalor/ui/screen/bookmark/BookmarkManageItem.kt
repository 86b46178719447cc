/*
 * Renders one bookmark row on the bookmark management screen and routes its taps through Compose
 * state that the caller owns. The selected ids, the selection and sort mode flags and the bookmark
 * being edited are passed in as shared state, so every row reads and writes the same values and
 * the caller sees changes on recomposition. A tap leaves sort mode, toggles selection, or syncs
 * the bookmark and then pops back to the home screen. The trailing area shows a drag handle in
 * sort mode, or edit and delete/re-sync buttons when nothing is being selected.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.ui.components.bookmark.BookmarkListItem
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import sh.calvin.reorderable.ReorderableCollectionItemScope

@Suppress("CyclomaticComplexMethod")
@Composable
internal fun ReorderableCollectionItemScope.BookmarkManageItem(
    bookmark: DrawerBookmark,
    selectedIds: SnapshotStateList<Long>,
    scope: CoroutineScope,
    fileState: FileState,
    navigator: AppNavigator,
    isSelectionMode: MutableState<Boolean>,
    isSortMode: MutableState<Boolean>,
    bookmarkState: FileBookmarkState,
    editing: MutableState<DrawerBookmark?>,
    snackbarHostState: SnackbarHostState
) {
    // These two values are read during composition, so the row recomposes when the list or the
    // flag changes. The lambdas below read the state only at click time, which is why remembering
    // them by bookmark alone does not leave them stale.
    val isSelected = selectedIds.contains(bookmark.id)
    val selectionMode = isSelectionMode.value

    // 1. Selection toggle lambda — only changes when bookmark key changes
    val onToggleSelection: () -> Unit = remember(bookmark) {
        {
            if (isSelectionMode.value) {
                if (selectedIds.contains(bookmark.id)) {
                    selectedIds.remove(bookmark.id)
                    // Removing the last selected id also leaves selection mode. For example, with
                    // ids [5], a toggle on bookmark 5 leaves [] and sets the mode to false.
                    if (selectedIds.isEmpty()) isSelectionMode.value = false
                } else {
                    selectedIds.add(bookmark.id)
                }
            } else {
                // This starts selection mode with this bookmark added. Ids that were already in
                // the list are not cleared.
                selectedIds.add(bookmark.id)
                isSelectionMode.value = true
            }
        }
    }

    // 2. Navigation/Sync click lambda — depends on bookmark, scope, fileState, and navigator
    val onBookmarkClick: () -> Unit = remember(bookmark, scope, fileState, navigator) {
        {
            // Sort mode is checked first, so a tap while sorting only exits sort mode. It never
            // changes the selection or starts a sync.
            when {
                isSortMode.value -> isSortMode.value = false
                isSelectionMode.value -> {
                    if (selectedIds.contains(bookmark.id)) {
                        selectedIds.remove(bookmark.id)
                        if (selectedIds.isEmpty()) isSelectionMode.value = false
                    } else {
                        selectedIds.add(bookmark.id)
                    }
                }

                else -> scope.launch(Dispatchers.Default) {
                    // The sync runs on Dispatchers.Default. The pop is launched as a child only
                    // after sync returns, so navigation waits for it and runs on the main
                    // dispatcher.
                    fileState.sync(bookmark)
                    launch(Dispatchers.Main) {
                        navigator.pop(HomeScreen)
                    }
                }
            }
        }
    }

    BookmarkListItem(
        bookmark = bookmark,
        isSelected = isSelected,
        isSelectionMode = selectionMode,
        onToggleSelection = onToggleSelection,
        onClick = onBookmarkClick
    ) {
        // Sort mode takes priority over selection mode. While selecting, no trailing actions are
        // shown.
        if (isSortMode.value) {
            // The button's onClick is empty because draggableHandle makes this icon the drag start
            // for the enclosing reorderable item. That is why the function is an extension on
            // ReorderableCollectionItemScope.
            IconButton(
                onClick = {}, modifier = Modifier.draggableHandle()
            ) { Icon(Icons.Default.DragHandle, contentDescription = null) }
        } else if (!isSelectionMode.value) {
            Row (
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 3. Edit lambda — only changes when bookmark key changes
                val onEdit = remember(bookmark) {
                    { editing.value = bookmark }
                }
                // Editing only sets the shared editing state. The caller decides what to show for
                // it.
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = null) }

                // 4. Remove/Re-sync lambda — depends on scope, bookmark and bookmarkState
                val onAction: () -> Unit = remember(scope, bookmark, bookmarkState) {
                    {
                        scope.launch(Dispatchers.Default) {
                            // isConnected picks between two actions for this one button. A
                            // connected bookmark is deleted by id and a confirmation is shown.
                            // Otherwise the bookmark is synced, and a snackbar appears only when
                            // sync returns false.
                            if (bookmarkState.isConnected(bookmark)) {
                                bookmarkState.delete(bookmark.id)
                                scope.launch(Dispatchers.Main) {
                                    // showSnackbar suspends until the snackbar is dismissed, so it
                                    // is launched in its own coroutine on Main rather than
                                    // blocking the background work.
                                    snackbarHostState.showSnackbar(
                                        "'${bookmark.name}' Bookmark Deleted",
                                        duration = SnackbarDuration.Short
                                    )
                                }
                            } else {
                                val synced = bookmarkState.sync(bookmark)
                                scope.launch(Dispatchers.Main) {
                                    if (!synced) {
                                        snackbarHostState.showSnackbar(
                                            "Failed to sync bookmark",
                                            duration = SnackbarDuration.Short
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                IconButton(onClick = onAction) { Icon(Icons.Default.Delete, contentDescription = null) }
            }
        }
    }
}
