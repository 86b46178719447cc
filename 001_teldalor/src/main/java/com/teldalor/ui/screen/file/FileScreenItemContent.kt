/*
 * Renders one entry of the file screen's lazy grid, invoked with the item index. It looks up the
 * entry, works out its selection, pending-operation status and menu permission, then builds
 * remembered callbacks and renders a grid card or a list card depending on isFileGridView. The
 * State parameters are read inside invoke, so changes to paste mode, favorites, view mode or the
 * thumbnail range recompose the item. menuTargetKey is one MutableState shared by all items, and
 * it decides which single item shows its anchored menu.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.components.file.FileCard
import com.teldalor.ui.components.file.FileGridCard
import com.teldalor.ui.components.file.FileItemOperationStatus
import com.teldalor.ui.components.file.fileDragSource
import com.teldalor.ui.components.file.hasAnyFileCardMenuPermission
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader

import kotlinx.coroutines.CoroutineScope

// Content of a single file entry in the file screen's lazy grid (grid card or list card).
class FileScreenItemContent(
    private val items: List<FileListEntry>,
    private val thumbnailLoadRange: State<IntRange?>,
    private val selectedOperationKeys: Set<String>,
    private val deletingOperationKeys: Set<String>,
    private val baseMenuPermission: DiskMenuPermission,
    private val selectionDisallowsPaste: Boolean,
    private val navigator: AppNavigator?,
    private val menuTargetKey: MutableState<String?>,
    private val homeState: HomeState,
    private val isSelectionMode: Boolean,
    private val scope: CoroutineScope,
    private val fileRecentState: FileRecentState,
    private val fileState: FileState,
    private val snackbarHostState: SnackbarHostState,
    private val thumbnailLoader: DefaultFileThumbnailLoader,
    private val isPasteCopyFile: State<Boolean>,
    private val isPasteMoveFile: State<Boolean>,
    private val fileFavoriteState: FileFavoriteState,
    private val fileShareState: FileShareState,
    private val currentFavorites: State<Set<String>>,
    private val isFileGridView: State<Boolean>,
) : @Composable (androidx.compose.foundation.lazy.grid.LazyGridItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: Int
    ) {
        // The grid's item count must match items.size, or this index lookup throws.
        val entry = items[index]
        val item = entry.file
        val loadRange by thumbnailLoadRange
        // A null range turns thumbnail loading off for every item; with a range of 10..29, index 5
        // gives false and index 12 gives true.
        val shouldLoadThumbnail = loadRange?.contains(index) ?: false
        val itemOperationKey = entry.operationKey
        val isSelected = selectedOperationKeys.contains(itemOperationKey)
        // Order matters: a deleting item shows Delete even if selected, and when both paste flags
        // are true a selected item shows Copy. Unselected items only ever get Delete or null.
        val operationStatus = when {
            itemOperationKey in deletingOperationKeys -> FileItemOperationStatus.Delete
            isSelected && isPasteCopyFile.value -> FileItemOperationStatus.Copy
            isSelected && isPasteMoveFile.value -> FileItemOperationStatus.Move
            else -> null
        }
        // canStartFileActions is true only when a navigator was supplied.
        val hasMenuPermission = hasAnyFileCardMenuPermission(
            permission = baseMenuPermission,
            file = item,
            isSelected = isSelected,
            selectionMode = selectionDisallowsPaste,
            isPasteCopyFile = isPasteCopyFile.value,
            isPasteMoveFile = isPasteMoveFile.value,
            canStartFileActions = navigator != null,
        )
        // With no menu permission this stays null, which also removes the card's trailing button
        // and the drag source's context menu below.
        val onMenuRequest: (() -> Unit)? = if (hasMenuPermission) {
            // Remembered on the key and the shared state, so recompositions reuse the same lambda
            // instance.
            remember(menuTargetKey, itemOperationKey) {
                FileScreenOnMenuRequest(itemOperationKey, menuTargetKey)
            }
        } else {
            null
        }
        // menuTargetKey holds a single value, so the menu is anchored to at most one key at a
        // time.
        val isMenuTarget = menuTargetKey.value == itemOperationKey
        // The keys include item, so a slot that is reused for a different file rebuilds its
        // selection callback.
        val toggleSelection: () -> Unit = remember(homeState, itemOperationKey, item) {
            FileScreenToggleSelection(homeState, item, itemOperationKey)
        }
        // isSelectionMode is a key, so switching modes rebuilds the click handler, which receives
        // that mode along with toggleSelection.
        val onClick: () -> Unit = remember(
            isSelectionMode,
            item,
            toggleSelection,
            scope,
            fileRecentState,
            fileState,
            homeState
        ) {
            FileScreenOnClick(isSelectionMode, item, toggleSelection, scope, fileRecentState, fileState, homeState)
        }
        // The remove callback is built for every item, but it is only handed on through the
        // anchored menu.
        val onRemove: () -> Unit = remember(scope, snackbarHostState, item, homeState, fileState) {
            FileScreenOnRemove(scope, snackbarHostState, item, homeState, fileState)
        }
        // This content is composed only for the current menu target. The grid card takes it
        // directly as trailing content, while the list card gets it wrapped in
        // cardTrailingContent.
        val anchoredMenuContent: (@Composable () -> Unit)? = if (isMenuTarget) {
            {
                FileScreenAnchoredMenuContent(
                    baseMenuPermission = baseMenuPermission,
                    item = item,
                    isSelected = isSelected,
                    selectionDisallowsPaste = selectionDisallowsPaste,
                    navigator = navigator,
                    menuTargetKey = menuTargetKey,
                    itemOperationKey = itemOperationKey,
                    scope = scope,
                    isPasteCopyFile = isPasteCopyFile,
                    homeState = homeState,
                    isPasteMoveFile = isPasteMoveFile,
                    onRemove = onRemove,
                    fileFavoriteState = fileFavoriteState,
                    fileShareState = fileShareState,
                    currentFavorites = currentFavorites,
                )
            }
        } else {
            null
        }
        // This is non-null whenever a menu can be requested, even when this item is not the menu
        // target. In that case anchoredMenuContent passed inside is null.
        val cardTrailingContent: (@Composable () -> Unit)? = if (onMenuRequest != null) {
            {
                FileScreenCardTrailingContent(onMenuRequest, anchoredMenuContent)
            }
        } else {
            null
        }
        // Dragging depends only on the base permission's read flag, not on the individual file.
        val dragEnabled = baseMenuPermission.read
        // remember calls sit inside this branch, so a change in read permission alters the
        // composition's call structure for this item.
        val dragModifier = if (dragEnabled) {
            val dragStart: () -> Unit =
                remember(homeState) {
                    FileScreenDragStart(homeState)
                }
            val dragEnd = remember(fileState) { FileScreenDragEnd(fileState) }
            Modifier.fileDragSource(
                file = item,
                onDragStart = dragStart,
                onDragEnd = dragEnd,
                onContextMenu = onMenuRequest,
            )
        } else {
            Modifier
        }
        // Grid cards fill the cell width at a 0.95 width-to-height ratio. For example, a
        // 190dp-wide cell gives a 200dp-tall card.
        if (isFileGridView.value) {
            FileGridCard(
                item = item,
                selected = isSelected,
                selectionMode = isSelectionMode,
                operationStatus = operationStatus,
                thumbnailLoader = thumbnailLoader,
                thumbnailLoadingEnabled = shouldLoadThumbnail && !isSelectionMode,
                modifier = dragModifier.fillMaxWidth().aspectRatio(0.95f),
                onToggleSelection = toggleSelection,
                onClick = onClick,
                onMenuRequest = onMenuRequest,
                canDrag = dragEnabled,
                trailingContent = anchoredMenuContent,
            )
        } else {
            // Only the list card receives the favorite flag, which is true when the file's path is
            // in the current favorites set.
            FileCard(
                item = item,
                selected = isSelected,
                selectionMode = isSelectionMode,
                isFavorite = item.path in currentFavorites.value,
                operationStatus = operationStatus,
                thumbnailLoader = thumbnailLoader,
                thumbnailLoadingEnabled = shouldLoadThumbnail && !isSelectionMode,
                modifier = dragModifier,
                onToggleSelection = toggleSelection,
                onClick = onClick,
                onMenuRequest = onMenuRequest,
                canDrag = dragEnabled,
                trailingContent = cardTrailingContent,
            )
        }

    }
}
