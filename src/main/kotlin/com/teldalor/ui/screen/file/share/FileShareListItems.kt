/*
 * Builds the bottom sheet for choosing which devices receive a file share, the rows that show each
 * device's share progress, and pure helpers that turn a share status or connection state into
 * display text. The sheet keeps no selection state: it works out which devices are selectable from
 * sendStatuses, draws one ShareToDeviceListItem per device, and reports toggles, cancel, dismiss
 * and send through callbacks, so the caller owns selectedDeviceIds. Each row takes its badge text
 * and second line from the helpers, and a non-null share status always wins over the device's
 * connection type.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.DeviceIcon
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.screen.device.hasAllVisibleDevicesSelected
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareStatus
import strings.AppStrings

/**
 * Comparing sets ignores order and duplicates, so existing [a, b] and incoming [b, a] give false,
 * while [a] and [a, c] give true. If either list is empty the result is false, whatever the other
 * list holds.
 */
internal fun shouldShowFileShareMergeDialog(
    existingFiles: List<FileSimpleInfo>,
    incomingFiles: List<FileSimpleInfo>,
): Boolean = existingFiles.isNotEmpty() && incomingFiles.isNotEmpty() && existingFiles.toSet() != incomingFiles.toSet()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceShareSelectionSheet(
    devices: List<SocketDevice>,
    sendStatuses: Map<String, FileShareStatus>,
    sendMessages: Map<String, String>,
    selectedDeviceIds: Set<String>,
    canSend: Boolean,
    onToggleDevice: (String) -> Unit,
    onToggleAll: () -> Unit,
    onCancelShare: (String) -> Unit,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remember the state of the bottom sheet: it is only hidden or expanded
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Compute all selectable device IDs for "Select All" feature
    val availableDeviceIds = devices
        .filter { device ->
            canSelectDeviceShare(sendStatuses[device.id])
        }
        .map { device -> device.id }
        .toSet()
    // This value only picks the footer button label. onToggleAll gets no IDs, so the caller
    // decides which devices a select or deselect affects. Devices filtered out above don't count
    // toward "all".
    val isAllSelected = hasAllVisibleDevicesSelected(availableDeviceIds, selectedDeviceIds)

    // Bottom sheet layout
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        // The caller's modifier goes on this inner column, not on the ModalBottomSheet itself.
        Column(
            modifier = modifier.fillMaxWidth()
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 16.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = AppStrings.ui_select_device_send,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.semantics { heading() }
                    )
                    // The count is the raw size of selectedDeviceIds, so it also counts IDs that
                    // are not in devices or are no longer selectable.
                    Text(
                        AppStrings.ui_arg0_devices_selected.format(selectedDeviceIds.size.toString()),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, null)
                }
            }
            HorizontalDivider()
            // List of Device
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                // Keying by device.id keeps each row's state when the list reorders. LazyColumn
                // throws on duplicate keys, so device IDs must be unique. A device that is
                // selected but not in availableDeviceIds shows as checked but disabled, and the
                // user can't clear it from its row.
                items(devices, key = { it.id }) { device ->
                    ShareToDeviceListItem(
                        device = device,
                        sendStatus = sendStatuses[device.id],
                        sendMessage = sendMessages[device.id],
                        onCancel = { onCancelShare(device.id) },
                        onClick = { onToggleDevice(device.id) },
                        selectionMode = true,
                        selected = device.id in selectedDeviceIds,
                        selectionEnabled = device.id in availableDeviceIds
                    )
                }
            }
            // weight(1f, fill = false) above lets the list shrink to its content but stops it from
            // growing past the space left, so this divider and the footer stay on screen.
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onToggleAll
                ) {
                    Text(if (isAllSelected) AppStrings.ui_deselect_all else AppStrings.ui_select_all)
                }
                // Only canSend enables sending. An empty selection does not turn it off here.
                Button(
                    onClick = onSend,
                    enabled = canSend,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(AppStrings.ui_send)
                }
            }
        }
    }
}
/**
 * The three sizes check the header and footer layout at narrow, wide and medium widths, with an
 * empty device list.
 */
@Preview(widthDp = 360, heightDp = 240)
@Preview(widthDp = 1024, heightDp = 240)
@Preview(widthDp = 640, heightDp = 300)
@Composable
private fun DeviceShareSelectionPreview() {
    MaterialTheme {
        DeviceShareSelectionSheet(
            devices = emptyList(),
            sendStatuses = emptyMap(),
            sendMessages = emptyMap(),
            selectedDeviceIds = emptySet(),
            canSend = false,
            onToggleDevice = {},
            onToggleAll = {},
            onCancelShare = {},
            onDismiss = {},
            onSend = {}
        )
    }
}


/**
 * The when has no else, so null plus these five cases cover every FileShareStatus, and adding a
 * status stops compilation here. A null status falls back to the connection-type label.
 */
fun shareToDeviceListItemStatusLabel(
    sendStatus: FileShareStatus?,
    sendMessage: String?,
    connectType: ConnectType
): String = when (sendStatus) {
    null -> shareToDeviceListItemConnectTypeLabel(connectType)

    FileShareStatus.COMPLETED -> AppStrings.ui_connected
    FileShareStatus.WAITING -> AppStrings.ui_waiting_receive
    FileShareStatus.SENDING -> AppStrings.ui_sending
    // A rejection counts as explicit only if the message contains the ui_reject text. For example,
    // a null message or one without that text gives ui_not_received. The badge colour in
    // ShareToDeviceListItem makes the same check, so change both together.
    FileShareStatus.REJECTED -> if (sendMessage?.contains(AppStrings.ui_reject) == true) {
        AppStrings.ui_rejected
    } else {
        AppStrings.ui_not_received
    }

    FileShareStatus.ERROR -> AppStrings.ui_not_delivered
}

/**
 * REJECTED and ERROR show the sender's message when it has non-whitespace text. An empty or blank
 * message falls back to the fixed strings.
 */
fun shareToDeviceListItemSupportingText(
    sendStatus: FileShareStatus?,
    sendMessage: String?
): String = when (sendStatus) {
    FileShareStatus.COMPLETED -> AppStrings.ui_connected
    FileShareStatus.WAITING -> AppStrings.ui_wait_other_party_receive
    FileShareStatus.SENDING -> AppStrings.share_status_sending
    FileShareStatus.REJECTED -> sendMessage?.takeIf { it.isNotBlank() }
        ?: AppStrings.ui_other_party_did_not_receive

    FileShareStatus.ERROR -> sendMessage?.takeIf { it.isNotBlank() }
        ?: AppStrings.ui_sending_not_completed_please_try_again

    else -> AppStrings.ui_not_connected
}

/**
 * The when covers every ConnectType with no else, so a new connection state must be added here and
 * in the badge colours in ShareToDeviceListItem.
 */
fun shareToDeviceListItemConnectTypeLabel(connectType: ConnectType): String = when (connectType) {
    ConnectType.Connect -> AppStrings.ui_linked
    ConnectType.Loading -> AppStrings.ui_connecting
    ConnectType.Fail -> AppStrings.ui_connection_failed
    ConnectType.UnConnect -> AppStrings.ui_not_connected
    ConnectType.New -> AppStrings.ui_new_not_connected
    ConnectType.Rejected -> AppStrings.ui_connection_refused
}

/**
 * Any non-null status, including COMPLETED, REJECTED and ERROR, shows a cancel button. Only
 * devices with no share record have none.
 */
fun shareToDeviceListItemCanCancel(sendStatus: FileShareStatus?): Boolean = sendStatus != null

@Composable
internal fun ShareToDeviceListItem(
    device: SocketDevice,
    sendStatus: FileShareStatus?,
    sendMessage: String?,
    onCancel: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    selectionEnabled: Boolean = true
) {
    // In selection mode the whole row is a toggleable with the checkbox role, so accessibility
    // reports it as a checkbox. onValueChange ignores the new value and just calls onClick, so the
    // caller must flip the selection. When selectionEnabled is false, taps on the row are ignored.
    ListItem(
        headlineContent = { Text(device.name) },
        modifier = if (selectionMode) {
            modifier.toggleable(
                value = selected,
                role = Role.Checkbox,
                enabled = selectionEnabled,
                onValueChange = { onClick() }
            )
        } else {
            modifier.clickable(onClick = onClick)
        },
        overlineContent = {
            val statusLabel = shareToDeviceListItemStatusLabel(sendStatus, sendMessage, device.connectType)
            when (sendStatus) {
                // Badge colours follow the status: primary for done, tertiary for in progress or a
                // soft rejection, error for an explicit rejection. ERROR keeps Badge's default
                // colour.
                FileShareStatus.COMPLETED -> Badge(containerColor = MaterialTheme.colorScheme.primary) {
                    Text(statusLabel)
                }

                FileShareStatus.WAITING -> Badge(containerColor = MaterialTheme.colorScheme.tertiary) {
                    Text(statusLabel)
                }

                FileShareStatus.SENDING -> Badge(containerColor = MaterialTheme.colorScheme.tertiary) {
                    Text(statusLabel)
                }

                FileShareStatus.REJECTED -> Badge(
                    containerColor = if (sendMessage?.contains(AppStrings.ui_reject) == true) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.tertiary
                    }
                ) {
                    Text(statusLabel)
                }

                FileShareStatus.ERROR -> Badge {
                    Text(statusLabel)
                }

                // With no share status, the colour comes from the connection type instead. Every
                // failed or unconnected state shares the default badge.
                null -> when (device.connectType) {
                    ConnectType.Connect -> Badge(containerColor = MaterialTheme.colorScheme.primary) {
                        Text(statusLabel)
                    }

                    ConnectType.Loading -> Badge(containerColor = MaterialTheme.colorScheme.tertiary) {
                        Text(statusLabel)
                    }

                    ConnectType.Fail,
                    ConnectType.UnConnect,
                    ConnectType.New,
                    ConnectType.Rejected -> Badge {
                        Text(statusLabel)
                    }
                }
            }
        },
        supportingContent = {
            Text(shareToDeviceListItemSupportingText(sendStatus, sendMessage))
        },
        leadingContent = {
            device.type.DeviceIcon()
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The cancel button has its own click handler, so tapping it does not also toggle
                // or click the row.
                if (shareToDeviceListItemCanCancel(sendStatus)) {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Default.Close, null)
                    }
                }
                if (selectionMode) {
                    // onCheckedChange is null, so the checkbox only mirrors selected, and the
                    // toggleable row above handles the tap. This avoids having two click targets
                    // that fire twice.
                    Checkbox(checked = selected, onCheckedChange = null, enabled = selectionEnabled)
                }
            }
        }
    )
}

@Composable
internal fun LinkShareDeviceStatusListItem(
    category: FileShareLikeCategory,
    deviceName: String,
    uploadStatus: String?,
    onShowDeviceLog: () -> Unit,
    onApprove: () -> Unit,
    onRejectOrRemove: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The row's buttons depend on category. WAITING shows an access prompt, approve and close.
    // RUNNING shows info and block. Other categories show only close. Tapping the rest of the row
    // calls onClick.
    ListItem(
        headlineContent = { Text(deviceName) },
        modifier = modifier.clickable(onClick = onClick),
        overlineContent = {
            if (category == FileShareLikeCategory.WAITING) {
                Text(AppStrings.ui_whether_allow_access)
            }
        },
        supportingContent = uploadStatus?.let { { Text(it) } },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (category == FileShareLikeCategory.RUNNING) {
                    IconButton(onClick = onShowDeviceLog) {
                        Icon(Icons.Default.Info, null)
                    }
                }
                if (category == FileShareLikeCategory.WAITING) {
                    IconButton(onClick = onApprove) {
                        Icon(Icons.Default.Check, null)
                    }
                }
                // The same callback handles both the block icon for RUNNING and the close icon
                // otherwise, so the caller tells reject from remove by the category it passed in.
                IconButton(onClick = onRejectOrRemove) {
                    Icon(
                        if (category == FileShareLikeCategory.RUNNING) Icons.Default.Block else Icons.Default.Close,
                        null
                    )
                }
            }
        }
    )
}
