/*
 * Keeps the multi-select state in step with the devices currently shown.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.ui.screen.device.retainVisibleDeviceSelection

internal fun syncDeviceSelection(
    visibleDeviceIds: Set<String>,
    selectedDeviceIds: androidx.compose.runtime.MutableState<Set<String>>,
    selectionMode: androidx.compose.runtime.MutableState<Boolean>
) {
    val retainedIds = retainVisibleDeviceSelection(
        selectedDeviceIds = FileShareManageScreen.readSelectedDeviceIds(selectedDeviceIds),
        visibleDeviceIds = visibleDeviceIds
    )
    // The state is written only when the retained set differs, which avoids a needless state
    // write.
    if (retainedIds != FileShareManageScreen.readSelectedDeviceIds(selectedDeviceIds)) {
        FileShareManageScreen.writeSelectedDeviceIds(selectedDeviceIds, retainedIds)
    }
    // With no visible devices, selection mode is left through clearSelection, even if the set
    // above is already empty.
    if (FileShareManageScreen.readSelectionMode(selectionMode) && visibleDeviceIds.isEmpty()) {
        FileShareManageScreen.clearSelection(selectedDeviceIds, selectionMode, true)
    }
}
