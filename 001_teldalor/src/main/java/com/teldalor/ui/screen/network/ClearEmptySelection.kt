/*
 * Ends selection mode when no network entries remain.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.network.NetworkEntry

private suspend fun clearEmptySelection(
    selectionMode: MutableState<Boolean>,
    entries: State<List<NetworkEntry>>,
    selectedEntryIds: MutableState<Set<Long>>
) {
    // Acts only while selection mode is on; while any entries remain, the mode and the selected
    // ids stay unchanged.
    if (selectionMode.value && entries.value.isEmpty()) {
        selectionMode.value = false
        selectedEntryIds.value = emptySet()
    }
}
