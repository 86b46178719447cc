/*
 * Renders one cell of a lazy grid of network entries. invoke picks the entry at the given index
 * and reads the selection, selection-mode and connected-id state. It wraps each per-entry
 * operation in a remembered EntryAction object and hands everything to NetworkItemListContent as
 * callbacks. The state holders come in through the constructor, so every cell rendered by one
 * instance reads and writes the same selection and connection state.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope

/**
 * One instance can serve every index of the grid; only the index argument differs between cells.
 */
class NetworkManageScreenItem(
    val items: List<NetworkEntry>,
    val selectedEntryIdsDelegate: MutableState<Set<String>>,
    val navigator: AppNavigator,
    val scope: CoroutineScope,
    val networkState: NetworkState,
    val fileState: FileState,
    val selectionModeDelegate: MutableState<Boolean>,
    val connectedIdsDelegate: State<Set<String>>,
    val snackbarHostState: SnackbarHostState,
    val pendingConnectDelegate: MutableState<String?>
) {
    /**
     * index must lie in 0 until items.size: with three items, index 3 throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // Reading .value in composition subscribes the cell, so replacing the selected set
        // recomposes it; with ids {"a", "b"}, an entry whose id is "b" shows as selected.
        val selected = entry.id in selectedEntryIdsDelegate.value
        // Because this value is read here, toggling selection mode also recomposes every cell.
        val selectionActive = selectionModeDelegate.value
        // Each remember rebuilds its action only when one of its keys changes, so the callbacks
        // stay the same objects across ordinary recompositions.
        val onSelectionChange = remember(selectedEntryIdsDelegate, entry) {
            EntryAction1(
                entry = entry,
                selectedEntryIdsDelegate = selectedEntryIdsDelegate
            )
        }
        // Connection is matched by id, like selection, so entries sharing an id share both flags.
        val connected = entry.id in connectedIdsDelegate.value
        val onEdit = remember(navigator, entry) { EntryAction2(navigator = navigator, entry = entry) }
        val onDelete = remember(scope, entry, networkState) {
            EntryAction3(
                scope = scope, entry = entry, networkState = networkState,
                snackbarHostState = snackbarHostState
            )
        }
        val onConnect = remember(scope, entry, networkState, fileState) {
            EntryAction4(
                scope = scope, snackbarHostState = snackbarHostState,
                entry = entry, networkState = networkState, fileState = fileState
            )
        }
        val onTest = remember(entry, scope, networkState, fileState) {
            EntryAction5(
                entry = entry, scope = scope, connectedIdsDelegate = connectedIdsDelegate,
                snackbarHostState = snackbarHostState, networkState = networkState,
                fileState = fileState, pendingConnectDelegate = pendingConnectDelegate
            )
        }
        val onDisconnect = remember(networkState, fileState, entry) {
            EntryAction6(
                entry = entry, networkState = networkState, fileState = fileState
            )
        }
        val onMoveUp = remember(scope, networkState, entry) {
            EntryAction7(
                entry = entry, scope = scope, networkState = networkState
            )
        }
        val onMoveDown = remember(entry, scope, networkState) {
            EntryAction8(
                entry = entry, scope = scope, networkState = networkState,
                snackbarHostState = snackbarHostState
            )
        }
        NetworkItemListContent(
            entry = entry,
            selected = selected,
            selectionMode = selectionActive,
            onSelectionChange = onSelectionChange,
            connected = connected,
            onEdit = onEdit,
            onDelete = onDelete,
            onConnect = onConnect,
            onTest = onTest,
            onDisconnect = onDisconnect,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown
        )
    }
}
