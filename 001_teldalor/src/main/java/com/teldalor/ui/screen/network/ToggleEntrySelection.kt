/*
 * Builds a click handler that adds or removes one entry's id in the selected set.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.NetworkEntry

private fun ToggleEntrySelection(
    entry: NetworkEntry,
    selectedEntryIds: MutableState<Set<Long>>
): () -> Unit {
    return {
        // Minus and plus return new sets, which replace the state value.
        selectedEntryIds.value = if (entry.id in selectedEntryIds.value) {
            selectedEntryIds.value - entry.id
        } else {
            selectedEntryIds.value + entry.id
        }
    }
}
