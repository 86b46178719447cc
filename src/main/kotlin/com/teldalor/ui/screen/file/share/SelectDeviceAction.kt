/*
 * Serves as a no-argument click callback that records its device as the chosen one through
 * FileShareManageScreen.setSelectedDevice, writing into the shared selectedDevice state.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.db.deviceReceiveShare.SelectAll

internal class SelectDeviceAction(
    private val device: SelectAll,
    private val selectedDevice: MutableState<SelectAll?>
) : () -> Unit {
    override fun invoke() {
        FileShareManageScreen.setSelectedDevice(
            selectedDevice = selectedDevice,
            device = device
        )
    }
}
