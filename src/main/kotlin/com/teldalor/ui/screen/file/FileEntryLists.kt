package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.db.FileFavorite
import com.teldalor.db.FileRecent
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings
import java.io.File

internal fun matchesEntryType(filter: MutableState<EntryTypeFilter>, favorite: FileFavorite): Boolean =
    matchesEntryType(filter.value, favorite.isDirectory)

internal fun matchesEntryType(filter: MutableState<EntryTypeFilter>, recent: FileRecent): Boolean =
    matchesEntryType(filter.value, recent.isDirectory)

private fun matchesEntryType(filter: EntryTypeFilter, isDirectory: Boolean) = when (filter) {
    EntryTypeFilter.All -> true
    EntryTypeFilter.FileOnly -> !isDirectory
    EntryTypeFilter.FolderOnly -> isDirectory
}

internal fun matchesPin(filter: MutableState<FavoritePinFilter>, favorite: FileFavorite): Boolean = when (filter.value) {
    FavoritePinFilter.All -> true
    FavoritePinFilter.Pinned -> favorite.isFixed
    FavoritePinFilter.Unpinned -> !favorite.isFixed
}

/**
 * Ticks or unticks [favorite]; selection mode ends with the last tick.
 */
internal fun toggleSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>, favorite: FileFavorite) =
    toggleSelection(selectedIds, isSelectionMode, favorite.id)

internal fun toggleSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>, id: Long) {
    if (!selectedIds.remove(id)) selectedIds.add(id)
    isSelectionMode.value = selectedIds.isNotEmpty()
}

internal fun clearSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>) {
    selectedIds.clear()
    isSelectionMode.value = false
}

/**
 * Asks in the snackbar whether to remove [favorite] from the favourites; removes it when confirmed.
 */
internal fun confirmDelete(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    fileFavoriteState: FileFavoriteState,
    favorite: FileFavorite,
) {
    scope.launch {
        val result = snackbarHostState.showLatestSnackbar(
            message = favorite.name,
            actionLabel = AppStrings.ui_remove_favorite,
            withDismissAction = true,
        )
        if (result == SnackbarResult.ActionPerformed) fileFavoriteState.delete(favorite)
    }
}

/**
 * Opens a favourite or recent entry on its disk and goes back to the home screen: a folder becomes
 * the current folder, a file is shown highlighted in its folder. Only local entries can be opened
 * here; a missing entry is reported in the snackbar.
 */
internal suspend fun openEntry(
    snackbarHostState: SnackbarHostState,
    fileState: FileState,
    homeState: HomeState,
    navigator: AppNavigator,
    protocol: FileProtocol,
    path: String,
    isDirectory: Boolean,
) {
    if (protocol != FileProtocol.Local || !File(path).exists()) {
        snackbarHostState.showLatestSnackbar(AppStrings.ui_data_not_found)
        return
    }
    if (fileState.deskType.value !is Local) fileState.updateDesk(FileProtocol.Local, Local())
    if (isDirectory) {
        homeState.clearAutoHighlightIfNeeded()
        fileState.updatePath(path)
    } else {
        homeState.openPathWithHighlight(path)
    }
    if (!navigator.pop(HomeScreen)) navigator.pop()
}
