/*
 * Opens the device log dialog for one device, setting the dialog flag before recording which
 * device's log it shows.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.Device

internal class ShowDeviceLogAction(
    private val device: Device,
    private val showDeviceLogDialogState: MutableState<Boolean>,
    private val selectedDeviceForLogState: MutableState<Device?>
) : () -> Unit {
    override fun invoke() {
        showDeviceLogDialogState.value = true
        selectedDeviceForLogState.value = device
    }
}
