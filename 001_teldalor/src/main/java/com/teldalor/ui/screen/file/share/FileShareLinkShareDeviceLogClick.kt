/*
 * Click handler that opens the device log dialog and records, through two Compose states, which
 * device the dialog should show.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.Device

private class FileShareLinkShareDeviceLogClick(
    private val device: Device,
    private val showDeviceLogDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedDeviceForLogState: androidx.compose.runtime.MutableState<Device?>
) : () -> Unit {
    override fun invoke() {
        setShowDeviceLogDialog(showDeviceLogDialogState, true)
        setSelectedDeviceForLog(selectedDeviceForLogState, device)
    }
}
