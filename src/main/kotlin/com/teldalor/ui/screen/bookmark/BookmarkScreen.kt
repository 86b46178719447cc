/*
 * Route for the bookmark manager screen. State holders come from Koin, and the screen keeps a
 * local copy of the bookmark list that follows the holder whenever the holder's list changes, so
 * drags reorder the copy without touching saved data. Selection, sort mode and the open dialog are
 * plain Compose state that rows receive as mutable holders and change directly. Saving, adding,
 * editing and deleting run as coroutines in the screen's scope and report through the shared
 * snackbar.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.ui.components.dialog.BookmarkEditorDialog
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import strings.AppStrings

/**
 * The bookmarks in their saved order: a tap opens one in the home screen; each can be edited or
 * deleted; the add button makes a new one; in sort mode they are dragged into a new order, saved
 * when sort mode ends; ticked ones are deleted together after asking.
 */
@OptIn(ExperimentalMaterial3Api::class)
class BookmarkScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        // Throws when no navigator is provided, so this route must be shown inside a navigation
        // host.
        val navigator = LocalAppNavigator.currentOrThrow
        val bookmarkState = koinInject<FileBookmarkState>()
        val fileState = koinInject<FileState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // These holders are handed to every row, so ticking or toggling in one row changes state
        // for the whole screen.
        val selectedIds = remember { mutableStateListOf<Long>() }
        val isSelectionMode = remember { mutableStateOf(false) }
        val isSortMode = remember { mutableStateOf(false) }
        // Non-null while the edit dialog is open for that bookmark.
        val editing = remember { mutableStateOf<DrawerBookmark?>(null) }
        var adding by remember { mutableStateOf(false) }
        // Working copy shown by the list; drags reorder it in place, and it is replaced whenever
        // the holder's list changes.
        val items = remember { mutableStateListOf<DrawerBookmark>() }
        val deskType by fileState.deskType.collectAsState()
        // Loads once, when the screen first composes.
        LaunchedEffect(Unit) { loadBookmarks(bookmarkState) }
        // Keyed on a copy, so the effect reruns when the list's contents change, not just its
        // identity. It replaces the working copy, so an update arriving during sort mode discards
        // an unsaved drag order. Ticks for bookmarks that are gone are dropped: ticked ids 3 and 7
        // with a new list of ids 1 and 3 leaves only 3 ticked.
        LaunchedEffect(bookmarkState.bookmarks.toList()) {
            items.clear()
            items.addAll(bookmarkState.bookmarks)
            selectedIds.retainAll(items.map { it.id }.toSet())
        }
        val listState = rememberLazyListState()
        // Each drag step moves one item from its old index to the new one. For example, from 2 to
        // 0 removes the third item and inserts it first. Nothing is saved here.
        val reorderState = rememberReorderableLazyListState(listState) { from, to ->
            items.add(to.index, items.removeAt(from.index))
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_bookmarks) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    },
                    actions = {
                        if (isSelectionMode.value) {
                            // The ids are copied before launching, so the confirmation acts on the
                            // ticks present at the tap, not on later changes.
                            IconButton(onClick = {
                                val ids = selectedIds.toList()
                                scope.launch { confirmDeleteSelected(snackbarHostState, ids, bookmarkState, selectedIds, isSelectionMode) }
                            }, modifier = Modifier.testTag("bookmark-delete-selected")) {
                                Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete)
                            }
                        }
                        IconButton(onClick = {
                            if (isSortMode.value) {
                                // Only the tap that ends sort mode saves. The flag flips right
                                // after the launch, so the list is already out of sort mode while
                                // the save runs.
                                scope.launch { updateBookmarkSort(bookmarkState, items, snackbarHostState) }
                            }
                            isSortMode.value = !isSortMode.value
                        }, modifier = Modifier.testTag("bookmark-sort")) {
                            // Shows a check while sorting and the sort icon otherwise, matching
                            // what the next tap does.
                            Icon(if (isSortMode.value) Icons.Default.Check else Icons.Default.Sort, contentDescription = null)
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                FloatingActionButton(onClick = { adding = true }, modifier = Modifier.testTag("bookmark-add")) {
                    Icon(Icons.Default.Add, contentDescription = AppStrings.ui_add_bookmark)
                }
            },
        ) { padding ->
            LazyColumn(state = listState, modifier = Modifier.padding(padding).fillMaxSize()) {
                // Ids key both the list and the reorder state, so they must be unique among
                // bookmarks.
                items(items, key = { it.id }) { bookmark ->
                    ReorderableItem(reorderState, key = bookmark.id) {
                        BookmarkManageItem(
                            bookmark = bookmark,
                            selectedIds = selectedIds,
                            scope = scope,
                            fileState = fileState,
                            navigator = navigator,
                            isSelectionMode = isSelectionMode,
                            isSortMode = isSortMode,
                            bookmarkState = bookmarkState,
                            editing = editing,
                            snackbarHostState = snackbarHostState,
                        )
                    }
                }
            }
        }

        // The add dialog closes before the add is launched, so a slow save does not keep it open.
        if (adding) {
            BookmarkEditorDialog(
                deskType = deskType,
                title = AppStrings.ui_add_bookmark,
                confirmText = AppStrings.ui_add,
                onDismiss = { adding = false },
                onConfirm = { name, path, type ->
                    adding = false
                    scope.launch { addBookmark(bookmarkState, name, type, path, scope, snackbarHostState) }
                },
            )
        }
        // The bookmark captured here is the one being edited, so the update receives the original
        // along with the new name, type and path.
        editing.value?.let { bookmark ->
            BookmarkEditorDialog(
                deskType = deskType,
                title = AppStrings.ui_edit,
                confirmText = AppStrings.ui_save,
                initialName = bookmark.name,
                initialPath = bookmark.path,
                initialType = bookmark.type,
                onDismiss = { editing.value = null },
                onConfirm = { name, path, type ->
                    editing.value = null
                    scope.launch { updateBookmark(bookmarkState, bookmark, name, type, path, scope, snackbarHostState) }
                },
            )
        }
    }
}
