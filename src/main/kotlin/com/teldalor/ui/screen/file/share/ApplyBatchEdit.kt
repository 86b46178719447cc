/*
 * Finishes a batch edit. The selected devices are updated with the edit result through the
 * database and the device list state, then the batch dialog is closed and the selection is
 * cleared.
 */
package com.teldalor.ui.screen.file.share

internal suspend fun applyBatchEdit(
    selectedDevices: List<com.teldalor.db.deviceReceiveShare.SelectAll>,
    result: ShareBatchEditResult,
    database: com.teldalor.db.TeldaLorDatabase,
    devices: androidx.compose.runtime.MutableState<List<com.teldalor.db.deviceReceiveShare.SelectAll>>,
    showBatchEditDialog: androidx.compose.runtime.MutableState<Boolean>,
    selectedDeviceIds: androidx.compose.runtime.MutableState<Set<String>>,
    selectionMode: androidx.compose.runtime.MutableState<Boolean>
) {
    // This runs first, so if it throws, the dialog stays open and the selection is kept.
    FileShareManageScreen.updateDevices(database, devices, selectedDevices, result)
    FileShareManageScreen.setShowBatchEditDialog(showBatchEditDialog, false)
    FileShareManageScreen.clearSelection(selectedDeviceIds, selectionMode)
}
