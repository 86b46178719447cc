/*
 * Handles a click on a network entry as a zero-argument function: a connected entry gets a
 * snackbar offering to close its connection, while an unconnected entry is stored in the
 * pending-connect state instead of being connected here.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

internal class ConnectEntryAction(
    private val entry: NetworkEntry,
    private val scope: CoroutineScope,
    private val connectedIds: State<Set<Long>>,
    private val snackbarHostState: SnackbarHostState,
    private val networkState: NetworkState,
    private val fileState: FileState,
    private val pendingConnect: MutableState<NetworkEntry?>,
) : () -> Unit {
    override fun invoke() {
        // Membership is checked by the entry's id against the connected ids read at click time, so
        // a later change to that set does not alter this click's branch.
        val isConnected = NetworkManageScreen.readConnectedIds(connectedIds).contains(entry.id)
        if (isConnected) {
            scope.launch {
                // 已连接：点击「关闭」时断开连接
                val result = snackbarHostState.showLatestSnackbar(
                    AppStrings.ui_connected_arg0.format(entry.network.name),
                    actionLabel = AppStrings.ui_close,
                    duration = SnackbarDuration.Short,
                )
                // Disconnection happens only when the user presses the close action; a dismissed
                // or timed-out snackbar leaves the connection open.
                if (result == SnackbarResult.ActionPerformed) {
                    NetworkManageScreen.disconnectEntry(networkState, fileState, entry)
                }
            }
        } else {
            NetworkManageScreen.setPendingConnect(pendingConnect, entry)
        }
    }
}
