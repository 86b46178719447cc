/*
 * Builds the body of one device card in a Compose list. The card shows a header row with an icon
 * surface, the device name and an optional trailing control, then the outgoing connection blocks,
 * then the two access blocks for manageable items. Nothing is remembered here: the output is
 * derived from the DeviceDisplayItem and the selection flags, and every user action is forwarded
 * to the callbacks passed in. Small id matchers at the end compare an object's id to a given
 * string.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.teldalor.data.main.device.Device
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.share.Share
import com.teldalor.service.data.DeviceDiscoveryStatus
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppScreenRoute

import strings.AppStrings

class DeviceScreen : AppScreenRoute {

    // Card contents of one device row: header, outgoing connections and, for saved devices, the access blocks.
    @Composable
    private fun ColumnScope.deviceListItemCardContent(
        selectionMode: Boolean,
        item: DeviceDisplayItem,
        isSelected: Boolean,
        onSelectionToggle: () -> Unit,
        onEditClick: () -> Unit,
        onDeleteClick: () -> Unit,
        onOutgoingPrimaryAction: (SocketDevice) -> Unit,
        onQuickUpdateAccess: (DeviceConnectType, Boolean) -> Unit,
        onForceCloseIncoming: () -> Unit,
        onForceCloseOutgoing: () -> Unit,
    ) {
        // Padding is 8dp when selection mode is on or there is no incoming connection, and 16dp
        // otherwise. For example, a row with an incoming connection shown outside selection mode
        // gets 16dp.
        Column(
            modifier = Modifier
                .padding(if (selectionMode || !item.hasIncomingConnection) 8.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon area on a 55% alpha secondaryContainer background. Its content comes from
                // deviceListItemSurfaceContent.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f),
                ) {
                    deviceListItemSurfaceContent(item)
                }
                // weight(1f) gives the name column the width left after the icon and the trailing
                // control. A long name therefore ellipsizes after two lines and does not push the
                // checkbox or menu off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                Spacer(modifier = Modifier.size(4.dp))
                // Manageable items show a checkbox in selection mode and the edit/delete menu
                // otherwise, while other items show no trailing control. The checkbox ignores the
                // new checked value and only calls onSelectionToggle, so the caller owns
                // isSelected.
                when {
                    selectionMode && item.isManageable() -> Checkbox(
                        checked = isSelected,
                        onCheckedChange = { onSelectionToggle() },
                    )
                    item.isManageable() -> DeviceListItemMenu(
                        onEditClick = onEditClick,
                        onDeleteClick = onDeleteClick,
                    )
                }
            }
            // Saved devices only list unverified outgoing connections; unsaved ones list all of them.
            item.outgoingConnections.filter { connection ->
                !item.isManageable() || connection.discoveryStatus == DeviceDiscoveryStatus.Unverified
            }.takeIf { it.isNotEmpty() }?.let { connections ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Details are hidden in selection mode. Each block's open action passes its
                    // own connection to onOutgoingPrimaryAction.
                    connections.forEach { connection ->
                        DeviceOutgoingConnectionBlock(
                            connection = connection,
                            showDetails = !selectionMode,
                            onOpenConnection = { onOutgoingPrimaryAction(connection) },
                        )
                    }
                }
            }
            if (item.isManageable()) {
                // This is true when no outgoing connection is Unverified, which includes an empty
                // list. For example, two connections with one Unverified give false, and both
                // access blocks below are then disabled even outside selection mode.
                val identityVerified = item.outgoingConnections.none { connection ->
                    connection.discoveryStatus == DeviceDiscoveryStatus.Unverified
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The server-side block's connection indicator follows the incoming
                    // connection. An access change goes through updateServerAccess along with
                    // onQuickUpdateAccess, and force close targets the incoming side.
                    DeviceAccessBlock(
                        titleRes = AppStrings.ui_visited,
                        titleIcon = DeviceCategory.SERVER,
                        currentAccess = item.serverAccess,
                        enabled = !selectionMode && identityVerified,
                        hasConnection = item.hasIncomingConnection,
                        onUpdateAccess = { updateServerAccess(onQuickUpdateAccess, it) },
                        onForceClose = onForceCloseIncoming,
                    )
                    // The client-side block mirrors the server one but uses the active outgoing
                    // connection state, updateClientAccess and the outgoing force close.
                    DeviceAccessBlock(
                        titleRes = AppStrings.ui_access_other_devices,
                        titleIcon = DeviceCategory.CLIENT,
                        currentAccess = item.clientAccess,
                        enabled = !selectionMode && identityVerified,
                        hasConnection = item.hasActiveOutgoingConnection,
                        onUpdateAccess = { updateClientAccess(onQuickUpdateAccess, it) },
                        onForceClose = onForceCloseOutgoing,
                    )
                }
            }
        }
    }

    // Matchers used when a device is removed from the cached lists.
    private fun SocketDevice.matchesDeviceId(deviceId: String): Boolean = id == deviceId

    /**
     * This is the same exact, case-sensitive id equality as the SocketDevice matcher, applied to a
     * Device.
     */
    private fun Device.matchesDeviceId(deviceId: String): Boolean = id == deviceId

    /**
     * This compares the share's own id with the given string.
     */
    private fun Share.matchesShareId(deviceId: String): Boolean = id == deviceId
}
