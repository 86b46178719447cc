/*
 * Reloads the device list by handing the database and the shared devices state to
 * FileShareManageScreen.refreshDevices. It must be called from a coroutine because invoke
 * suspends.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll

internal class RefreshDevicesAction(
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>
) {
    suspend operator fun invoke() {
        FileShareManageScreen.refreshDevices(
            database = database,
            devices = devices
        )
    }
}
