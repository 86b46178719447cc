/*
 * Builds the anchored menu for one item on the file screen. It first works out the item's menu
 * permission from the base permission, the selection and the pending paste state, then passes that
 * permission and a set of action callbacks to FileMenu. Most callbacks forward to HomeState,
 * FileFavoriteState, FileShareState or the navigator, and the shared menuTargetKey records which
 * item's menu is open.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.components.file.FileMenu
import com.teldalor.ui.components.file.resolveFileCardMenuPermission
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FileScreenAnchoredMenuContent(
    baseMenuPermission: DiskMenuPermission,
    item: FileSimpleInfo,
    isSelected: Boolean,
    selectionDisallowsPaste: Boolean,
    navigator: AppNavigator?,
    menuTargetKey: MutableState<String?>,
    itemOperationKey: String,
    scope: CoroutineScope,
    isPasteCopyFile: State<Boolean>,
    homeState: HomeState,
    isPasteMoveFile: State<Boolean>,
    onRemove: () -> Unit,
    fileFavoriteState: FileFavoriteState,
    fileShareState: FileShareState,
    currentFavorites: State<Set<String>>
) {
    // Reading isPasteCopyFile.value and isPasteMoveFile.value here means the permission is
    // recomputed when either pending-paste flag changes, and a null navigator passes canManageMeta
    // as false.
    val menuPermission = resolveFileCardMenuPermission(
        baseMenuPermission = baseMenuPermission,
        item = item,
        isSelected = isSelected,
        selectionDisallowsPaste = selectionDisallowsPaste,
        isPasteCopyFile = isPasteCopyFile.value,
        isPasteMoveFile = isPasteMoveFile.value,
        canManageMeta = navigator != null
    )
    // Opening the menu writes itemOperationKey into menuTargetKey and closing it writes null, so
    // the shared key names at most one item's open menu.
    FileMenu(
        menuPermission = menuPermission,
        isFavorite = item.path in currentFavorites.value,
        isRename = false,
        hasMetadataEdit = true,
        onExpandedChange = { expanded ->
            menuTargetKey.value = if (expanded) itemOperationKey else null
        },
        pasteAction = {
            // Pastes whichever pending copy or move into this item
            scope.launch {
                // Copy is checked before move, so if both flags were set only the copy paste runs,
                // and with neither set the launched coroutine does nothing.
                if (isPasteCopyFile.value) {
                    homeState.tryPasteCopyItem(item)
                } else if (isPasteMoveFile.value) {
                    homeState.tryPasteMoveItem(item)
                }
            }
        },
        copyAction = {
            if (!isPasteCopyFile.value && !isPasteMoveFile.value) {
                // Here and in moveAction, marking is skipped while any copy or move is already
                // pending, so a new mark does not replace the pending one.
                homeState.markItemToCopy(item)
            }
        },
        moveAction = {
            if (!isPasteCopyFile.value && !isPasteMoveFile.value) {
                homeState.markItemToMove(item)
            }
        },
        removeAction = onRemove,
        editMetadataAction = {
            navigator?.openMetadataEditor(
                originalItem = item,
                menuPermission = menuPermission
            )
        },
        openFileAction = {
            homeState.openFile(item)
        },
        favoriteAction = {
            fileFavoriteState.toggle(
                scope = scope,
                item = item,
            )
        },
        shareAction = {
            fileShareState.exportFile(item) { info ->
                navigator?.openShare(info)
            }
        },
        shareContent = {
            homeState.shareContent(item)
        })
}
