/*
 * Deletes the given network entries through the snackbar's confirm action, switches to the Local
 * desk if the open network was removed, then clears the selection and reports the count.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.confirmSnackbarAction
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import strings.AppStrings

private suspend fun confirmDeleteEntries(
    snackbarHostState: SnackbarHostState,
    entriesToDelete: List<NetworkEntry>,
    fileState: FileState,
    networkState: NetworkState,
    selectedEntryIds: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>
) {
    // The trailing lambda holds the deletion work handed to the snackbar action; both messages
    // format the list size as a string, so 3 entries give "3".
    snackbarHostState.confirmSnackbarAction(
        message = AppStrings.dialog_delete_selected_network_devices.format(entriesToDelete.size.toString()),
        actionLabel = AppStrings.ui_delete
    ) {
        entriesToDelete.forEach { networkState.removeEntry(it) }
        // Fall back to the local desk when the currently open network was deleted
        if ((fileState.deskType.value as? Network)?.let { currentNetwork ->
                entriesToDelete.any { it.network == currentNetwork }
            } == true) {
            fileState.updateDesk(FileProtocol.Local, Local())
        }
        // The selection is reset only after the removals and the desk switch have run.
        selectedEntryIds.value = emptySet()
        selectionMode.value = false
        snackbarHostState.showLatestSnackbar(
            AppStrings.ui_arg0_items_deleted.format(entriesToDelete.size.toString())
        )
    }
}
