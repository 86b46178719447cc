/*
 * Action that saves a network entry: if the entry is not yet persisted, it marks it persisted
 * through networkState and then announces the save in a snackbar.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

internal class PersistNetworkAction(
    private val entry: NetworkEntry,
    private val scope: CoroutineScope,
    private val networkState: NetworkState,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override operator fun invoke() {
        // For an entry that is already persisted, the call does nothing and shows no snackbar.
        if (!entry.isPersisted) {
            scope.launch {
                networkState.updatePersisted(entry, true)
                val message = AppStrings.ui_saved_arg0.format(entry.network.name)
                // The message is shown only after updatePersisted returns, and it names the
                // entry's network.
                showLatestSnackbar(snackbarHostState, message)
            }
        }
    }
}
