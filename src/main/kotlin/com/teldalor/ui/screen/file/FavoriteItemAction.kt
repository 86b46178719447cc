/*
 * Handles a tap on a favorite row. In selection mode the tap toggles the favorite's selection.
 * Otherwise it opens the favorite's target: a coroutine launched in the given scope hands the
 * snackbar host, the device, network and file state and the navigator to openEntry, together with
 * the favorite's protocol, protocol id, path, name and directory flag.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.FileFavorite
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavoriteItemAction(
    private val favorite: FileFavorite,
    private val scope: CoroutineScope,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<Long>,
    private val snackbarHostState: SnackbarHostState,
    private val deviceState: DeviceState,
    private val networkState: NetworkState,
    private val fileState: FileState,
    private val navigator: AppNavigator,
): () -> Unit {
    override fun invoke() {
        // The mode is read on each tap, so the same callback changes behaviour once selection mode
        // is turned on or off.
        if (isSelectionMode.value) {
            toggleSelection(selectedIds, isSelectionMode, favorite)
        } else {
            scope.launch {
                openEntry(
                    snackbarHostState,
                    deviceState,
                    networkState,
                    fileState,
                    navigator,
                    favorite.protocol,
                    favorite.protocolId,
                    favorite.path,
                    favorite.name,
                    favorite.isDirectory
                )
            }
        }
    }
}
