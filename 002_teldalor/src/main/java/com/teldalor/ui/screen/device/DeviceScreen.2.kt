/*
 * Draws one device in the device list as a card, and provides small helpers that read and write
 * the screen's Compose state holders. DeviceListItem takes a prepared DeviceDisplayItem and the
 * current selection flags, and turns that item's booleans into the card color, icon, status dot,
 * meta chips, permission switches and action buttons. Every user action goes out through a
 * callback, so the card keeps no state of its own. In selection mode the card turns into a
 * checkbox target and hides its edit, delete and connection buttons. Each read or write helper
 * touches only the value of the one state holder passed to it, so the caller owns all of that
 * state. DeviceOutgoingPermissionToggle is a stateless row with a switch and a label, used in the
 * card's permission section.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState

/**
 * Screen route class. The members shown here are private, so only code inside this class can call
 * the card and the state accessors.
 */
class DeviceScreen : AppScreenRoute {

    /**
     * Returns the current value, which may be null. When this is called inside a composable, that
     * composable subscribes to the state and recomposes when the value changes.
     */
    private fun readPendingNewDevice(pendingNewDevice: State<SocketDevice?>): SocketDevice? {
        return pendingNewDevice.value
    }

    /**
     * Same pattern as readPendingNewDevice. The value is nullable, and reading it during
     * composition subscribes the caller to changes.
     */
    private fun readDeskType(deskType: State<DiskBase?>): DiskBase? {
        return deskType.value
    }

    /**
     * Stateless card for one device. The caller decides what each callback does. Only
     * onQuickUpdateAccess and onOutgoingPrimaryAction receive arguments. The force-close, edit,
     * delete and selection callbacks take none, so the caller must already know which device the
     * card belongs to.
     */
    @Composable
    private fun DeviceListItem(
        item: DeviceDisplayItem,
        selectionMode: Boolean,
        isSelected: Boolean,
        onSelectionToggle: () -> Unit,
        onEditClick: () -> Unit,
        onDeleteClick: () -> Unit,
        onForceCloseIncoming: () -> Unit,
        onForceCloseOutgoing: () -> Unit,
        onQuickUpdateAccess: (DeviceCategory, DeviceConnectType?) -> Unit,
        onOutgoingPrimaryAction: (SocketDevice) -> Unit,
        onIncomingDisconnect: () -> Unit
    ) {
        // A tap on the card toggles selection only in selection mode and only for manageable
        // items. A non-manageable item has no click handler, so a tap on it does nothing.
        Card(
            modifier = if (selectionMode && item.isManageable) {
                Modifier.fillMaxWidth().clickable(onClick = onSelectionToggle)
            } else {
                Modifier.fillMaxWidth()
            },
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // The branches are checked in order, so selection wins over connection state.
                    // For example, a selected item with an incoming connection still shows
                    // secondaryContainer and not the tertiary tint.
                    isSelected -> MaterialTheme.colorScheme.secondaryContainer
                    // An incoming connection is checked before isConnected, so an item with both
                    // flags gets the tertiary tint at 0.42 alpha and not the primary tint at 0.34.
                    item.hasIncomingConnection -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.42f)
                    item.isConnected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.34f)
                    else -> MaterialTheme.colorScheme.surface
                }
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp
            )
        ) {
            // A single 16dp inner padding surrounds both the header row and everything stacked
            // under it.
            Column(modifier = Modifier.padding(16.dp)) {
                // Top alignment keeps the icon and the edit and delete buttons at the top edge
                // when the text column grows taller with chips and buttons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // In selection mode the leading slot is reserved. Manageable items get a
                    // checkbox followed by 8dp. Other items get only a 12dp gap, so they show no
                    // checkbox and cannot be toggled.
                    if (selectionMode) {
                        if (item.isManageable) {
                            // The checkbox ignores the new checked value and calls the same toggle
                            // as the card click. The caller must flip the selection and pass
                            // isSelected back in.
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { onSelectionToggle() },
                                enabled = item.isManageable
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        } else {
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                    }

                    // A local item shows the phone icon and any other item shows the computer
                    // icon. The tint shows online status: the success color when online, and
                    // onSurface at 0.6 alpha otherwise.
                    Icon(
                        imageVector = if (item.isLocal) Icons.Default.Phone else Icons.Default.Computer,
                        contentDescription = null,
                        tint = if (item.isOnline) {
                            TeldalorColors.getSuccess()
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        },
                        modifier = Modifier.size(32.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))

                    // weight(1f) gives this column all the width that is left, so the 36dp edit
                    // and delete buttons on the right keep their size.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The name takes the spare width in this row, which pushes the status
                            // indicator to the right end.
                            Text(
                                text = item.displayName,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = TeldalorColors.getTextPrimary(),
                                modifier = Modifier.weight(1f)
                            )
                            // The status indicator is chosen in order. A local item always shows a
                            // green dot and the local label, whatever isOnline says. Next comes an
                            // online item, with a green dot and the online label. Only when
                            // v2Expressive is false does an offline item show a dimmed dot. In
                            // expressive mode an offline item shows nothing here.
                            if (item.isLocal) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .size(10.dp)
                                            .background(
                                                color = TeldalorColors.getSuccess(),
                                                shape = CircleShape
                                            )
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = "本机",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = TeldalorColors.getTextSecondary()
                                    )
                                }
                            } else if (item.isOnline) {
                                // This is the same dot-and-label layout as the local branch, but
                                // its text comes from deviceLocalization.onlineStatusLabel and
                                // depends on v2Expressive.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .size(10.dp)
                                                .background(
                                                    color = TeldalorColors.getSuccess(),
                                                    shape = CircleShape
                                                )
                                        )
                                    Spacer(modifier = Modifier.width(4.dp))
                                        Text(
                                            text = deviceLocalization.onlineStatusLabel("在线", v2Expressive),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = TeldalorColors.getTextSecondary()
                                    )
                                }
                            } else if (!v2Expressive) {
                                // This is a bare dot with no label, at 0.38 alpha of onSurface, so
                                // offline items look dimmer than online ones.
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                                            shape = CircleShape
                                        )
                                )
                            }
                        }

                        // A small gap separates the name row from the chips, or from the
                        // permission text if there are no chips.
                        Spacer(modifier = Modifier.height(4.dp))

                        // Chips depend on the role. A server shows a type chip and an optional
                        // session chip. A client also shows an access chip between those two. An
                        // item that is neither server nor client shows no chips.
                        if (item.isServer) {
                            // Incoming takes precedence over outgoing. If there is neither, the
                            // label is null and the ?.let below skips the session chip.
                            val sessionLabel = when {
                                item.hasIncomingConnection -> deviceLocalization.sessionManagementProtocolLabel("入站会话", 2, v2Expressive)
                                item.hasOutgoingConnection -> deviceLocalization.sessionManagementProtocolLabel("出站会话", 0, v2Expressive)
                                else -> null
                            }
                            // The color is computed even when there is no session label. Tertiary
                            // for incoming matches the tertiary card tint chosen for incoming
                            // connections.
                            val sessionColor = if (item.hasIncomingConnection) {
                                MaterialTheme.colorScheme.tertiary
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            // The role chip uses the success color when online and the outline
                            // color otherwise, the same online test as the icon tint.
                            DeviceMetaChip(
                                label = deviceLocalization.deviceTypeLabel("服务器设备", "SERVER", v2Expressive),
                                color = if (item.isOnline) TeldalorColors.getSuccess() else MaterialTheme.colorScheme.outline,
                                expressive = v2Expressive
                            )
                            sessionLabel?.let {
                                DeviceMetaChip(
                                    label = it,
                                    color = sessionColor,
                                    expressive = v2Expressive
                                )
                            }
                        } else if (item.isClient) {
                            // The access chip text depends only on canCacheToServer. The same flag
                            // later drives the access chip color and the first permission switch.
                            val accessLabel = if (item.canCacheToServer) {
                                deviceLocalization.clientAccessLabel("可接收", "READY", v2Expressive)
                            } else {
                                deviceLocalization.clientAccessLabel("禁止接收", "BLOCKED", v2Expressive)
                            }
                            // This repeats the server branch's rule: incoming first, then
                            // outgoing, and null hides the chip.
                            val sessionLabel = when {
                                item.hasIncomingConnection -> deviceLocalization.sessionManagementProtocolLabel("入站会话", 2, v2Expressive)
                                item.hasOutgoingConnection -> deviceLocalization.sessionManagementProtocolLabel("出站会话", 0, v2Expressive)
                                else -> null
                            }
                            val sessionColor = if (item.hasIncomingConnection) {
                                MaterialTheme.colorScheme.tertiary
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            DeviceMetaChip(
                                label = deviceLocalization.deviceTypeLabel("客户端设备", "CLIENT", v2Expressive),
                                color = if (item.isOnline) TeldalorColors.getSuccess() else MaterialTheme.colorScheme.outline,
                                expressive = v2Expressive
                            )
                            // The access chip uses the success color when caching to the server is
                            // allowed and the error color when it is not.
                            DeviceMetaChip(
                                label = accessLabel,
                                color = if (item.canCacheToServer) {
                                    TeldalorColors.getSuccess()
                                } else {
                                    MaterialTheme.colorScheme.error
                                },
                                expressive = v2Expressive
                            )
                            sessionLabel?.let {
                                DeviceMetaChip(
                                    label = it,
                                    color = sessionColor,
                                    expressive = v2Expressive
                                )
                            }
                        }

                        // Only one of two sections appears: the permission switches, or a plain
                        // connect-type line. The connect-type line appears only when there is no
                        // permission row and connectType is not null.
                        if (item.shouldShowOutgoingPermissionRow) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = deviceLocalization.permissionSectionTitle("权限"),
                                style = MaterialTheme.typography.labelMedium,
                                color = TeldalorColors.getTextSecondary()
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // The switch shows canCacheToServer and can be changed only when
                            // canEdit is true. A server item is labelled to allow pulling, and any
                            // other item to allow caching. On change it calls onQuickUpdateAccess
                            // with DeviceCategory.CLIENT and the item's connectType, or
                            // DeviceConnectType.ACCOUNT when connectType is null.
                            DeviceOutgoingPermissionToggle(
                                checked = item.canCacheToServer,
                                enabled = item.canEdit,
                                label = if (item.isServer) "允许拉取" else "允许缓存",
                                onCheckedChange = { nextCanCache ->
                                    onQuickUpdateAccess(
                                        DeviceCategory.CLIENT,
                                        item.connectType ?: DeviceConnectType.ACCOUNT
                                    )
                                }
                            )
                            // On a server, the second switch follows canReceiveCache and is
                            // enabled only when there is a socketDevice. Turning it on runs the
                            // outgoing primary action, and turning it off force-closes the
                            // outgoing session. With no socketDevice the change is ignored.
                            if (item.isServer) {
                                DeviceOutgoingPermissionToggle(
                                    checked = item.canReceiveCache,
                                    enabled = item.socketDevice != null,
                                    label = "允许后台批量接收",
                                    onCheckedChange = { nextCanReceive ->
                                        item.socketDevice?.let { socketDevice ->
                                            if (nextCanReceive) {
                                                onOutgoingPrimaryAction(socketDevice)
                                            } else {
                                                onForceCloseOutgoing()
                                            }
                                        }
                                    }
                                )
                            } else if (item.socketDevice?.state == ConnectTypeState.Connected) {
                                // On a non-server item whose socket is in the Connected state, the
                                // switch is always checked. Any tap closes the outgoing session.
                                // The switch stays on screen until the state it reads from changes
                                // and the row is recomposed.
                                DeviceOutgoingPermissionToggle(
                                    checked = true,
                                    enabled = true,
                                    label = "允许后台批量接收",
                                    onCheckedChange = {
                                        onForceCloseOutgoing()
                                    }
                                )
                            }
                        } else if (item.connectType != null) {
                            // Without a permission row, the connect type appears as secondary
                            // text. The text comes from its displayText for the current
                            // v2Expressive mode.
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = item.connectType.displayText(v2Expressive),
                                style = MaterialTheme.typography.labelMedium,
                                color = TeldalorColors.getTextSecondary()
                            )
                        }

                        // Connection buttons appear only outside selection mode and only when
                        // shouldShowConnectionActions is set. An outgoing connection is handled
                        // first, so an item with both kinds of connection shows only the outgoing
                        // controls.
                        if (!selectionMode && item.shouldShowConnectionActions) {
                            Spacer(modifier = Modifier.height(10.dp))
                            if (item.hasOutgoingConnection) {
                                // Copying the value into a local val lets the null check below
                                // smart-cast it. The click lambda then captures a non-null
                                // SocketDevice.
                                val socketDevice = item.socketDevice
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The primary action button needs a socket device. Both
                                    // buttons use weight(1f), so they split the row evenly. With
                                    // no socket device, the force-close button fills the row
                                    // alone.
                                    if (socketDevice != null) {
                                        OutlinedButton(
                                            onClick = { onOutgoingPrimaryAction(socketDevice) },
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            Text(item.primaryActionLabel)
                                        }
                                    }
                                    // The force-close outgoing button is always shown in this
                                    // branch, even when there is no socket device.
                                    Button(
                                        onClick = onForceCloseOutgoing,
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text(deviceLocalization.forceCloseOutgoingLabel("强制关闭出站"))
                                    }
                                }
                            } else if (item.hasIncomingConnection) {
                                // The incoming force-close button appears only when
                                // databaseDeviceId is not null. The id is not passed on, because
                                // onForceCloseIncoming takes no argument.
                                item.databaseDeviceId?.let { deviceId ->
                                    Button(
                                        onClick = onForceCloseIncoming,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(40.dp)
                                    ) {
                                        Text(deviceLocalization.forceCloseIncomingLabel("强制关闭入站"))
                                    }
                                }
                            }
                        }
                    }

                    // Edit and delete are hidden in selection mode. Each is shown only when its
                    // own flag, canEdit or canDelete, is set.
                    if (!selectionMode && item.canEdit) {
                        IconButton(onClick = onEditClick, modifier = Modifier.size(36.dp)) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = deviceLocalization.iconDescriptionLabel("编辑"),
                                modifier = Modifier.size(20.dp),
                                tint = TeldalorColors.getPrimary()
                            )
                        }
                    }

                    // Delete uses the error tint so it stands apart from the primary-colored edit
                    // button.
                    if (!selectionMode && item.canDelete) {
                        IconButton(onClick = onDeleteClick, modifier = Modifier.size(36.dp)) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = deviceLocalization.iconDescriptionLabel("删除"),
                                modifier = Modifier.size(20.dp),
                                tint = TeldalorColors.getError()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current value of the flag. Like the other read helpers, a read during
     * composition subscribes the caller to later writes.
     */
    private fun readShowSearchDialog(showSearchDialog: MutableState<Boolean>): Boolean {
        return showSearchDialog.value
    }

    /**
     * Returns the current search query string, which may be empty.
     */
    private fun readSearchQuery(searchQuery: MutableState<String>): String {
        return searchQuery.value
    }

    /**
     * Returns the current search draft. It is held in a separate state holder from searchQuery, so
     * the two can hold different values.
     */
    private fun readSearchDraft(searchDraft: MutableState<String>): String {
        return searchDraft.value
    }

    /**
     * Returns the whole current device list. Callers get the list object held in the state, not a
     * new list.
     */
    private fun readDevices(devices: MutableState<List<Device>>): List<Device> {
        return devices.value
    }

    /**
     * Returns the current list of client access entries, typed as DeviceJoinDeviceRole.
     */
    private fun readClientAccessDevices(clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>): List<DeviceJoinDeviceRole> {
        return clientAccessDevices.value
    }

    private fun readShowEditDialog(showEditDialog: MutableState<Boolean>): Boolean {
        return showEditDialog.value
    }

    /**
     * The selected Device is nullable. Callers must handle null before they use it.
     */
    private fun readSelectedDevice(selectedDevice: MutableState<Device?>): Device? {
        return selectedDevice.value
    }

    /**
     * The selected display item is nullable and is stored separately from selectedDevice.
     */
    private fun readSelectedManagedItem(selectedManagedItem: MutableState<DeviceDisplayItem?>): DeviceDisplayItem? {
        return selectedManagedItem.value
    }

    private fun readEditedName(editedName: MutableState<String>): String {
        return editedName.value
    }

    /**
     * Device type is non-null, so this always returns a DeviceType value.
     */
    private fun readDeviceType(deviceType: MutableState<DeviceType>): DeviceType {
        return deviceType.value
    }

    private fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean {
        return selectionMode.value
    }

    /**
     * The ids are held as a read-only Set, so duplicates collapse. Changing the selection means
     * building a new set and passing it to writeSelectedDeviceIds.
     */
    private fun readSelectedDeviceIds(selectedDeviceIds: MutableState<Set<String>>): Set<String> {
        return selectedDeviceIds.value
    }

    private fun readShowBatchServerAccessDialog(showBatchServerAccessDialog: MutableState<Boolean>): Boolean {
        return showBatchServerAccessDialog.value
    }

    private fun readShowBatchClientAccessDialog(showBatchClientAccessDialog: MutableState<Boolean>): Boolean {
        return showBatchClientAccessDialog.value
    }

    /**
     * Passes the socket device and its new connect type to
     * DeviceState.updateSocketDeviceConnectType. No state holder in this class is touched.
     */
    private fun updateSocketDevice(
        deviceState: DeviceState,
        device: SocketDevice,
        connectType: ConnectType
    ) {
        deviceState.updateSocketDeviceConnectType(device, connectType)
    }

    /**
     * Write helpers replace the held value. Composables that read the state during composition are
     * then scheduled to recompose.
     */
    private fun writeShowSearchDialog(showSearchDialog: MutableState<Boolean>, value: Boolean) {
        showSearchDialog.value = value
    }

    private fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
        searchQuery.value = value
    }

    private fun writeSearchDraft(searchDraft: MutableState<String>, value: String) {
        searchDraft.value = value
    }

    /**
     * Replaces the whole list in one assignment. Readers see either the old list or the new one,
     * never a partial update.
     */
    private fun writeDevices(devices: MutableState<List<Device>>, value: List<Device>) {
        devices.value = value
    }

    private fun writeClientAccessDevices(clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>, value: List<DeviceJoinDeviceRole>) {
        clientAccessDevices.value = value
    }

    private fun writeShowEditDialog(showEditDialog: MutableState<Boolean>, value: Boolean) {
        showEditDialog.value = value
    }

    /**
     * Accepts null, which clears the selected device.
     */
    private fun writeSelectedDevice(selectedDevice: MutableState<Device?>, value: Device?) {
        selectedDevice.value = value
    }

    /**
     * Accepts null, which clears the selected display item. This is independent of selectedDevice.
     */
    private fun writeSelectedManagedItem(selectedManagedItem: MutableState<DeviceDisplayItem?>, value: DeviceDisplayItem?) {
        selectedManagedItem.value = value
    }

    private fun writeEditedName(editedName: MutableState<String>, value: String) {
        editedName.value = value
    }

    private fun writeDeviceType(deviceType: MutableState<DeviceType>, value: DeviceType) {
        deviceType.value = value
    }

    private fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) {
        selectionMode.value = value
    }

    /**
     * Replaces the whole selection set. Passing an empty set clears the selection.
     */
    private fun writeSelectedDeviceIds(selectedDeviceIds: MutableState<Set<String>>, value: Set<String>) {
        selectedDeviceIds.value = value
    }

    private fun writeShowBatchServerAccessDialog(showBatchServerAccessDialog: MutableState<Boolean>, value: Boolean) {
        showBatchServerAccessDialog.value = value
    }

    private fun writeShowBatchClientAccessDialog(showBatchClientAccessDialog: MutableState<Boolean>, value: Boolean) {
        showBatchClientAccessDialog.value = value
    }

    /**
     * Returns the current list of devices with an incoming connection. It is typed like the main
     * device list but held in its own state.
     */
    private fun readIncomingConnectedDevices(incomingConnectedDevices: MutableState<List<Device>>): List<Device> {
        return incomingConnectedDevices.value
    }

    /**
     * Replaces the incoming-connected list in one assignment, the same as writeDevices.
     */
    private fun writeIncomingConnectedDevices(incomingConnectedDevices: MutableState<List<Device>>, value: List<Device>) {
        incomingConnectedDevices.value = value
    }
}

/**
 * A stateless switch with a label. The switch shows only the checked value passed in, so it moves
 * only after the caller's state changes and this row recomposes.
 */
@Composable
private fun DeviceOutgoingPermissionToggle(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A disabled switch ignores taps, so onCheckedChange never fires when enabled is false.
        androidx.compose.material3.Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
        // An 8dp gap separates the switch from its label text.
        Spacer(modifier = Modifier.width(8.dp))
        // The label uses the primary text color and has no click handler, so only the switch
        // itself reacts to taps.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = TeldalorColors.getTextPrimary()
        )
    }
}
