/*
 * Duplicates a network entry in a coroutine, adds the copy to the network state with the source's
 * persisted flag, then reports the copy by name in a snackbar.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

internal class CopyEntryAction(
    private val scope: CoroutineScope,
    private val entry: NetworkEntry,
    private val networkState: NetworkState,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val copied = duplicateNetwork(entry.network)
            // The copy inherits persistence from the source, so copying an unsaved entry yields an
            // unsaved copy.
            val persisted = entry.isPersisted
            networkState.addNetwork(copied, persisted)
            snackbarHostState.showLatestSnackbar(
                AppStrings.ui_arg0_copied.format(copied.name),
            )
        }
    }
}
