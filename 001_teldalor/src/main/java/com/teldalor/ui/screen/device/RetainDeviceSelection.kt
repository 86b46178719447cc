/*
 * Drops selected device ids that are no longer selectable and leaves selection mode when no device
 * is selectable at all.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

internal fun retainDeviceSelection(
    selectableDeviceIds: Set<String>,
    selectedDeviceIds: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    val nextSelected = retainVisibleDeviceSelection(
        selectedDeviceIds = DeviceScreen.Content.readSelectedDeviceIds(selectedDeviceIds),
        visibleDeviceIds = selectableDeviceIds,
    )
    // The state is written only when the set has changed, which avoids a needless write.
    if (nextSelected != DeviceScreen.Content.readSelectedDeviceIds(selectedDeviceIds)) {
        DeviceScreen.Content.writeSelectedDeviceIds(selectedDeviceIds, nextSelected)
    }
    // If selection mode is on and no ids are selectable, the selection is cleared with force set
    // to true. If selection mode is off, nothing more happens.
    if (
        DeviceScreen.Content.readSelectionMode(selectionMode) &&
        selectableDeviceIds.isEmpty()
    ) {
        DeviceScreen.Content.clearSelection(
            selectedDeviceIds = selectedDeviceIds,
            selectionMode = selectionMode,
            force = true,
        )
    }
}
