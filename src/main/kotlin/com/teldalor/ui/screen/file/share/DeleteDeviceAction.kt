/*
 * Deletes the given devices through FileShareManageScreen and then clears the screen's selection.
 * It works only on the state holders passed to its constructor.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll

internal class DeleteDeviceAction(
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) {
    suspend operator fun invoke(deviceIds: List<String>) {
        FileShareManageScreen.deleteDevices(
            database = database,
            devices = devices,
            deviceIds = deviceIds
        )
        // This runs only after deleteDevices returns normally; if that call throws, the selection
        // and selection mode are left as they were.
        FileShareManageScreen.clearSelection(
            selectedDeviceIds = selectedDeviceIds,
            selectionMode = selectionMode,
            true
        )
    }
}
