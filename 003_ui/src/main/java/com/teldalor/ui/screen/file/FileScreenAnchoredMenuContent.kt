/*
 * Builds the per-item anchored file menu by bundling a grid item's file, its selection and paste
 * flags, the shared screen states and the coroutine scope into one object whose Content composable
 * renders the menu. Content first derives an effective menu permission from the base permission
 * and the current flags, then passes it to FileMenu together with one action callback per menu
 * entry. Paste, favorite and storage-dialog state is read from the shared State holders when
 * Content runs, so the menu follows changes made elsewhere on the screen.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.components.dialog.StorageDetailsMode
import com.teldalor.ui.components.file.FileMenu
import com.teldalor.ui.components.file.resolveFileCardMenuPermission
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope

/**
 * Every State and MutableState field is owned by the caller; this class only reads or hands them
 * on and keeps no state of its own.
 */
internal class FileScreenAnchoredMenuContent(
    private val baseMenuPermission: DiskMenuPermission,
    private val item: FileSimpleInfo,
    private val isSelected: Boolean,
    private val selectionDisallowsPaste: Boolean,
    private val navigator: AppNavigator?,
    private val networkState: NetworkState,
    private val menuTargetKey: MutableState<String?>,
    private val itemOperationKey: String,
    private val scope: CoroutineScope,
    private val isPasteCopyFile: State<Boolean>,
    private val homeState: HomeState,
    private val isPasteMoveFile: State<Boolean>,
    private val onRemove: () -> Unit,
    private val fileFavoriteState: FileFavoriteState,
    private val fileShareState: FileShareState,
    private val thisItemsIndexed: LazyGridItemScope,
    private val fileState: FileState,
    private val deskType: State<DiskBase>,
    private val snackbarHostState: SnackbarHostState,
    private val currentFavorites: State<Set<String>>,
    private val storageDialog: MutableState<Pair<FileSimpleInfo, StorageDetailsMode>?>,
) {
    @Composable
    fun Content() {
        // The paste flags are read through .value inside the composable, so a change to either one
        // recomposes the menu and resolves the permission again; a null navigator is passed as
        // having no network navigation.
        val menuPermission = resolveFileCardMenuPermission(
            baseMenuPermission = baseMenuPermission,
            item = item,
            isSelected = isSelected,
            selectionDisallowsPaste = selectionDisallowsPaste,
            hasPasteCopy = isPasteCopyFile.value,
            hasPasteMove = isPasteMoveFile.value,
            hasNetworkNavigation = navigator != null,
        )
        // The same resolved permission is given both to the menu and to the open handler, so the
        // two stay consistent; an item counts as a favorite only when its exact path is in the
        // favorites set.
        FileMenu(
            permission = menuPermission,
            isFavorite = item.path in currentFavorites.value,
            showCollapsedItem = false,
            includeTrigger = true,
            onMenuExpandedChange = setMenuTarget(itemOperationKey, menuTargetKey),
            onPasteCopy = pasteCopyFile(scope = scope, homeState = homeState, item = item, isPasteCopyFile = isPasteCopyFile, isPasteMoveFile = isPasteMoveFile),
            onPasteMove = pasteMoveFile(homeState = homeState, item = item, isPasteCopyFile = isPasteCopyFile, isPasteMoveFile = isPasteMoveFile),
            onPasteInPlace = pasteInPlaceFile(homeState = homeState, item = item, isPasteCopyFile = isPasteCopyFile, isPasteMoveFile = isPasteMoveFile),
            onRemoveCurrent = onRemove,
            onOpen = openFileMenu(navigator = navigator, item = item, permission = menuPermission),
            onInfo = showHomeDetails(homeState = homeState, item = item),
            onToggleFavorite = toggleFavorite(scope = scope, fileFavoriteState = fileFavoriteState, item = item),
            onShare = shareFile(fileShareState = fileShareState, item = item, navigator = navigator),
            onRename = renameFile(homeState = homeState, item = item),
            onStorageDetails = run {
                // File-level storage details require a non-directory whose protocolId matches a
                // known network with one of the four listed protocols; with an empty network list
                // any() is false.
                val isCloudProtocol = !item.isDirectory &&
                    networkState.networks.any { network ->
                        network.protocolId == item.protocolId &&
                            network.protocol in setOf("GoogleDrive", "Dropbox", "Nextcloud", "Seafile")
                    }
                // For example, a file on a network with protocol "Dropbox" gets a handler here,
                // while a directory on that same network does not.
                if (isCloudProtocol) {
                    storageDetailsForFile(item = item, storageDialog = storageDialog)
                } else {
                    // null is passed instead of a handler when the item is a directory or its
                    // network is not one of the listed protocols.
                    null
                }
            },
            onNetworkStorageDetails = run {
                // Unlike the file-level check, directories also qualify here, so the directory
                // from the example above still gets the network-level handler.
                val isCloudProtocol = networkState.networks.any { network ->
                    network.protocolId == item.protocolId &&
                        network.protocol in setOf("GoogleDrive", "Dropbox", "Nextcloud", "Seafile")
                }
                if (isCloudProtocol) {
                    storageDetailsForNetwork(item = item, storageDialog = storageDialog)
                } else {
                    // null is passed when no network has a matching protocolId, or when the
                    // matching network's protocol is not in the list.
                    null
                }
            },
            onDeleteCurrent = deleteFile(thisItemsIndexed = thisItemsIndexed, fileState = fileState, item = item, navigator = navigator, deskType = deskType, scope = scope, snackbarHostState = snackbarHostState),
        )
    }
}
