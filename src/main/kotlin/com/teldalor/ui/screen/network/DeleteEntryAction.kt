/*
 * Deletes a network entry behind a snackbar confirmation: the deletion steps are the block passed
 * to confirmSnackbarAction, and in order they remove the entry, reset the file view if needed,
 * then announce the deletion.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.confirmSnackbarAction
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

internal class DeleteEntryAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val entry: NetworkEntry,
    private val networkState: NetworkState,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            confirmSnackbarAction(
                snackbarHostState,
                AppStrings.dialog_delete_device.format(entry.network.name),
                AppStrings.ui_delete,
            ) {
                networkState.removeEntry(entry)
                val currentDesk = fileState.deskType.value
                // If the desk being browsed is the deleted network, it falls back to a new Local
                // desk so the file view does not keep pointing at a removed entry; the type check
                // runs first, so only Network desks are compared.
                if (currentDesk is Network && currentDesk == entry.network) {
                    fileState.updateDesk(FileProtocol.Local, Local())
                }
                snackbarHostState.showLatestSnackbar(
                    AppStrings.ui_arg0_deleted.format(entry.network.name),
                )
            }
        }
    }
}
