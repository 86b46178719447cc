/*
 * Draws one entry of a file list or grid inside a lazy grid, for the index the grid passes in.
 * FileScreenItem is built with the screen's state holders, selection sets and settings, and its
 * invoke is then called once per visible index. invoke reads the entry, works out its selection,
 * its pending operation and whether it has menu permission, and remembers the callback objects
 * built from these. It then draws either FileGridCard or FileCard. The shared menuTargetKey
 * decides which items build their anchored menu content.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.components.file.FileCard
import com.teldalor.ui.components.file.FileGridCard
import com.teldalor.ui.components.file.FileItemOperationStatus
import com.teldalor.ui.components.file.hasAnyFileCardMenuPermission
import com.teldalor.ui.components.file.fileDragSource
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader

import kotlinx.coroutines.CoroutineScope

import kotlin.ranges.IntRange

/**
 * Holds values the item renderer reads: plain sets and flags, which stay fixed while this instance
 * is used, and State or MutableState holders, which are read on each composition so that changes
 * recompose the item.
 */
private class FileScreenItem(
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
    private val networkState: NetworkState,
    private val fileFavoriteState: FileFavoriteState,
    private val fileShareState: FileShareState,
    private val deskType: State<String?>,
    private val currentFavorites: State<Set<String>>,
    private val storageDialog: MutableState<StorageTransferDialog?>,
    private val isFileGridView: State<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, because list indexing throws for any other value.
        val entry = items[index]
        val file = entry.file
        // A null range turns thumbnails off for every item. With a range of 3..10, index 5 loads
        // its thumbnail and index 12 does not.
        val shouldLoadThumbnail = thumbnailLoadRange.value?.contains(index) == true
        val operationKey = entry.operationKey
        val isSelected = operationKey in selectedOperationKeys
        // The order of the checks sets precedence. A deleting entry shows Delete even when it is
        // selected. A selected entry shows Copy when both paste flags are true. An unselected
        // entry that is not being deleted has no status.
        val operationStatus =
            when {
                operationKey in deletingOperationKeys -> FileItemOperationStatus.Delete
                isSelected && isPasteCopyFile.value -> FileItemOperationStatus.Copy
                isSelected && isPasteMoveFile.value -> FileItemOperationStatus.Move
                else -> null
            }
        // The cloud-source flag is true only when a navigator was supplied. The permission check
        // also takes the current paste availability, so the result can change when either paste
        // flag changes.
        val hasMenuPermission =
            hasAnyFileCardMenuPermission(
                permission = baseMenuPermission,
                file = file,
                isSelected = isSelected,
                selectionDisallowsPaste = selectionDisallowsPaste,
                isPasteCopyAvailable = isPasteCopyFile.value,
                isPasteMoveAvailable = isPasteMoveFile.value,
                isCloudSourceSelection = navigator != null,
            )
        // When there is no menu permission this is null. That drops the list card's trailing
        // content and leaves fileDragSource without a context-menu callback.
        val onMenuRequest =
            if (hasMenuPermission) {
                // The key includes operationKey, so a slot that is reused for a different entry
                // gets a new callback instead of one that captured the old key.
                remember(menuTargetKey, operationKey) { OnMenuRequestLambda(operationKey, menuTargetKey) }
            } else {
                null
            }
        // Reading menuTargetKey.value here makes every item recompose when the menu target
        // changes.
        val isMenuTarget = menuTargetKey.value == operationKey
        val toggleSelection = remember(operationKey, homeState, file) { ToggleSelectionLambda(homeState, file, operationKey) }
        // The keys include isSelectionMode, so entering or leaving selection mode rebuilds the
        // click handler with the new mode.
        val onFileClick = remember(
            isSelectionMode,
            file,
            toggleSelection,
            scope,
            fileRecentState,
            fileState,
            homeState,
        ) { OnClickLambda(isSelectionMode, file, toggleSelection, scope, fileRecentState, fileState, homeState) }
        val onFileRemove = remember(scope, snackbarHostState, file, homeState, fileState) { OnRemoveLambda(scope, snackbarHostState, file, homeState, fileState) }
        // Menu content is built only for the item whose operationKey matches menuTargetKey. Every
        // other item passes null and skips building it.
        val anchoredMenuContent =
            if (isMenuTarget) {
                rememberComposableLambda(2075519531, true, AnchoredMenuContentLambda(
                    baseMenuPermission = baseMenuPermission,
                    file = file,
                    isSelected = isSelected,
                    selectionDisallowsPaste = selectionDisallowsPaste,
                    navigator = navigator,
                    networkState = networkState,
                    menuTargetKey = menuTargetKey,
                    operationKey = operationKey,
                    scope = scope,
                    isPasteCopyFile = isPasteCopyFile,
                    homeState = homeState,
                    isPasteMoveFile = isPasteMoveFile,
                    onFileRemove = onFileRemove,
                    fileFavoriteState = fileFavoriteState,
                    fileShareState = fileShareState,
                    itemScope = itemScope,
                    fileState = fileState,
                    rootsType = deskType,
                    snackbarHostState = snackbarHostState,
                    currentFavorites = currentFavorites,
                    storageDialog = storageDialog,
                ))
            } else {
                null
            }
        // Trailing content exists only when a menu request callback exists. It wraps the anchored
        // menu content, which may still be null here.
        val cardTrailingContent =
            onMenuRequest?.let { request ->
                rememberComposableLambda(1330231908, true, CardTrailingContentLambda(request, anchoredMenuContent))
            }
        // Dragging is set up only with read permission. Otherwise the plain Modifier adds no
        // behaviour.
        val dragModifier =
            if (baseMenuPermission.read) {
                run {
                    val dragEnabled = remember(homeState) { DragModifierLambda1(homeState) }
                    val onDropToFolder = remember(fileState) { DragModifierLambda2(fileState) }
                    Modifier.fileDragSource(
                        file = file,
                        isEnabled = dragEnabled,
                        onDropToFolder = onDropToFolder,
                        onEnterContextMenu = onMenuRequest,
                    )
                }
            } else {
                Modifier
            }

        if (isFileGridView.value) {
            // In selection mode no thumbnail is loaded, whatever the load range says. The grid
            // tile fills the cell width at a width-to-height ratio of 0.95, and it takes the
            // anchored menu directly instead of through trailing content.
            FileGridCard(
                file = file,
                isSelected = isSelected,
                isSelectionMode = isSelectionMode,
                operationStatus = operationStatus,
                thumbnailLoader = thumbnailLoader,
                loadThumbnail = shouldLoadThumbnail && !isSelectionMode,
                modifier = dragModifier
                    .fillMaxWidth()
                    .aspectRatio(0.95f),
                onToggleSelection = toggleSelection,
                onClick = onFileClick,
                onMenuRequest = onMenuRequest,
                enableLongPressMenu = baseMenuPermission.read,
                anchoredMenuContent = anchoredMenuContent,
            )
        } else {
            // The list card also shows a favorite mark, found by looking up the file's path in the
            // current favorites set. The grid card is given no such flag.
            FileCard(
                file = file,
                isSelected = isSelected,
                isSelectionMode = isSelectionMode,
                isFavorite = currentFavorites.value.contains(file.path),
                operationStatus = operationStatus,
                thumbnailLoader = thumbnailLoader,
                loadThumbnail = shouldLoadThumbnail && !isSelectionMode,
                modifier = dragModifier,
                onToggleSelection = toggleSelection,
                onClick = onFileClick,
                onMenuRequest = onMenuRequest,
                enableLongPressMenu = baseMenuPermission.read,
                trailingContent = cardTrailingContent,
            )
        }
    }
}
