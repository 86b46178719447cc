/*
 * Pins each selected network entry that is not already pinned by replacing it in NetworkState with
 * a pinned copy, then leaves selection mode and reports the count.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.NetworkState
import strings.AppStrings

private suspend fun pinSelectedEntries(
    snackbarHostState: SnackbarHostState,
    selectedEntries: State<List<NetworkEntry>>,
    networkState: NetworkState,
    selectedEntryIds: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>
) {
    selectedEntries.value.forEach { entry ->
        val network = entry.network
        // Networks that are already pinned are skipped, so no update is issued for them.
        if (!network.pinned) {
            val updated = copyNetworkWithPinned(network, true)
            networkState.updateEntry(entry, updated)
        }
    }
    selectedEntryIds.value = emptySet()
    selectionMode.value = false
    // The reported count includes entries that were already pinned.
    snackbarHostState.showLatestSnackbar(
        AppStrings.ui_pinned_arg0_items.format(selectedEntries.value.size.toString())
    )
}
