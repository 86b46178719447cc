/*
 * Applies one device's edit result through the database and the device list state, then clears the
 * selected device. If the update throws, the clearing step is skipped.
 */
package com.teldalor.ui.screen.file.share

internal suspend fun applyDeviceEdit(
    device: com.teldalor.db.deviceReceiveShare.SelectAll,
    result: ShareDeviceEditResult,
    database: com.teldalor.db.TeldaLorDatabase,
    devices: androidx.compose.runtime.MutableState<List<com.teldalor.db.deviceReceiveShare.SelectAll>>,
    selectedDevice: androidx.compose.runtime.MutableState<com.teldalor.db.deviceReceiveShare.SelectAll?>
) {
    FileShareManageScreen.updateDevice(database, devices, device, result)
    FileShareManageScreen.setSelectedDevice(selectedDevice, null)
}
