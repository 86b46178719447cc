/*
 * Narrows the selected device IDs to those still selectable and writes the result back into the
 * state.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.ui.screen.device.retainVisibleDeviceSelection

private suspend fun retainVisibleSelectedDevices(selectableDeviceIds: Set<String>, selectedDeviceIds: MutableState<Set<String>>) {
    selectedDeviceIds.value = retainVisibleDeviceSelection(selectedDeviceIds.value, selectableDeviceIds)
}
