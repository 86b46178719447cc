/*
 * Composable item renderer for a lazy device list: for each index it reads the device, looks up
 * its send status and message by id, and draws ShareToDeviceListItem with selection mode on.
 * Whether the item is selected or selectable comes from the two id sets, and the cancel and toggle
 * callbacks are wrapped per device.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileShareStatus

class DeviceShareSelectionItem(
    private val items: List<SocketDevice>,
    private val sendStatuses: Map<String, FileShareStatus>,
    private val sendMessages: Map<String, String>,
    private val onCancelShare: (String) -> Unit,
    private val onToggleDevice: (String) -> Unit,
    private val selectedDeviceIds: Set<String>,
    private val selectableIds: Set<String>,
) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        // Keying remember on the callback and the device keeps the same action instance across
        // recompositions until either changes; an id missing from a map passes null as status or
        // message.
        ShareToDeviceListItem(
            device = device,
            status = sendStatuses[device.id],
            statusMessage = sendMessages[device.id],
            onCancel = remember(onCancelShare, device) { DeviceShareCancelAction(onCancelShare, device) },
            onToggleSelection = remember(onToggleDevice, device) { DeviceShareToggleAction(onToggleDevice, device) },
            selectionMode = true,
            isSelected = selectedDeviceIds.contains(device.id),
            selectable = selectableIds.contains(device.id),
        )
    }
}
