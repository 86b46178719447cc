/*
 * Adds or removes the id of one manageable entry in the selected-ids set when invoked.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

internal class ToggleDeviceSelectionAction(
    private val item: DeviceDisplayItem,
    private val selectedDeviceIdsState: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        if (!item.isManageable) return
        setSelectedDeviceIds(
            selectedDeviceIds = selectedDeviceIdsState,
            value = if (getSelectedDeviceIds(selectedDeviceIdsState).contains(item.id)) {
                getSelectedDeviceIds(selectedDeviceIdsState) - item.id
            } else {
                getSelectedDeviceIds(selectedDeviceIdsState) + item.id
            },
        )
    }
}
