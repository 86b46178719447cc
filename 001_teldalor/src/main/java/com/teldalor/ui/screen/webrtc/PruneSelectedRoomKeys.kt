/*
 * While selection mode is on, drops selected keys missing from the filtered set and ends the mode
 * once the filter has removed every selection.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.MutableState

internal suspend fun pruneSelectedRoomKeys(
    selectionMode: MutableState<Boolean>,
    selectedRoomKeys: MutableState<Set<String>>,
    filteredRoomKeys: Set<String>
) {
    if (!selectionMode.value) return

    val currentSelection = selectedRoomKeys.value
    val prunedSelection = currentSelection.filter { it in filteredRoomKeys }.toSet()

    // Writes only when the set actually changed.
    if (prunedSelection != currentSelection) {
        selectedRoomKeys.value = prunedSelection
    }

    // Leave selection mode once every selected room has been filtered out
    if (currentSelection.isNotEmpty() && prunedSelection.isEmpty()) {
        selectionMode.value = false
    }
}
