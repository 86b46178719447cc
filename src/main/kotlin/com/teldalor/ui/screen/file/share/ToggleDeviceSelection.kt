/*
 * Serves as a click callback that flips one device's membership in the set of selected ids. It
 * reads the current set and writes a new one through FileShareManageScreen.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.db.deviceReceiveShare.SelectAll

internal class ToggleDeviceSelection(
    private val device: SelectAll,
    private val selectedDeviceIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val currentSelection = FileShareManageScreen.readSelectedDeviceIds(selectedDeviceIds)
        // With a selection of {a, b}, device b writes {a} and device c writes {a, b, c}. Set plus
        // never stores an id twice.
        FileShareManageScreen.writeSelectedDeviceIds(
            selectedDeviceIds = selectedDeviceIds,
            deviceIds = if (device.id in currentSelection) {
                currentSelection - device.id
            } else {
                currentSelection + device.id
            }
        )
    }
}
