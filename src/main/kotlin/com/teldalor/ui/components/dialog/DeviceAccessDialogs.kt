package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.Device
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.ui.components.model.DeviceConnectOptionsUiState
import com.teldalor.ui.components.model.DeviceRoleOptionsUiState
import com.teldalor.ui.screen.device.displayText
import strings.AppStrings

/**
 * What the combined edit chose: the new [name] and the server / client connect types (null = unchanged).
 */
data class CombinedDeviceEditResult(
    val name: String,
    val serverAccessType: DeviceConnectType?,
    val clientAccessType: DeviceConnectType?,
    val serverRoleId: Long? = null,
)

/** Rename of [device]; [name] is the edited text. */
@Composable
fun DeviceEditDialog(device: Device, name: String, onNameChange: (String) -> Unit, onDismiss: () -> Unit, onSave: (Device) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_rename) },
        text = {
            OutlinedTextField(name, onNameChange, label = { Text(AppStrings.ui_device_name) }, singleLine = true,
                modifier = Modifier.testTag("device-edit:name"))
        },
        confirmButton = { TextButton(onClick = { onSave(device) }, enabled = name.isNotBlank()) { Text(AppStrings.ui_save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/** One chip per option; the chosen one is [selected]. */
@Composable
private fun <T> ChoiceChips(title: String, options: List<Pair<T, String>>, selected: T?, onSelect: (T) -> Unit) {
    Text(title)
    FlowRow {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/** Name, server access (type and role) and client access of one device. */
@Composable
fun EditCombinedDeviceDialog(
    deviceName: String,
    serverAccess: DeviceJoinDeviceRole?,
    clientAccess: DeviceJoinDeviceRole?,
    roleOptions: DeviceRoleOptionsUiState,
    onDismiss: () -> Unit,
    onEdit: (CombinedDeviceEditResult) -> Unit,
) {
    var name by remember { mutableStateOf(deviceName) }
    var server by remember { mutableStateOf(serverAccess?.connectType) }
    var role by remember { mutableStateOf(serverAccess?.roleId?.takeIf { it != -1L }) }
    var client by remember { mutableStateOf(clientAccess?.connectType) }
    val types = DeviceConnectType.entries.map { it to it.displayText() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_edit) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(AppStrings.ui_device_name) }, singleLine = true,
                    modifier = Modifier.testTag("device-edit:name"))
                if (serverAccess != null) {
                    ChoiceChips(AppStrings.ui_server_access, types, server) { server = it }
                    ChoiceChips(AppStrings.ui_device_role, roleOptions.roles.map { it.id to it.name }, role) { role = it }
                }
                if (clientAccess != null) ChoiceChips(AppStrings.ui_client_access, types, client) { client = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onEdit(CombinedDeviceEditResult(name, server.takeIf { it != serverAccess?.connectType || role != serverAccess?.roleId?.takeIf { id -> id != -1L } }, client.takeIf { it != clientAccess?.connectType }, role))
            }) { Text(AppStrings.ui_save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/** Server access (connect type and role) for [selectedCount] selected devices. */
@Composable
fun DeviceBatchServerAccessDialog(
    selectedCount: Int,
    displayCount: Int,
    serverOptions: DeviceConnectOptionsUiState,
    roleOptions: DeviceRoleOptionsUiState,
    onDismiss: () -> Unit,
    onEdit: (DeviceBatchServerAccessResult) -> Unit,
) {
    var type by remember { mutableStateOf<DeviceConnectType?>(null) }
    var role by remember { mutableStateOf<Long?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_server_access) },
        text = {
            Column {
                Text(AppStrings.ui_arg0_devices_selected.format(displayCount.coerceAtMost(selectedCount).toString()))
                ChoiceChips(AppStrings.ui_server_access, serverOptions.options, type) { type = it }
                ChoiceChips(AppStrings.ui_device_role, roleOptions.roles.map { it.id to it.name }, role) { role = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { type?.let { onEdit(DeviceBatchServerAccessResult(it, role)) } }, enabled = type != null) {
                Text(AppStrings.ui_save)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/** Client access (connect type) for [selectedCount] selected devices. */
@Composable
fun DeviceBatchClientAccessDialog(
    selectedCount: Int,
    displayCount: Int,
    clientOptions: DeviceConnectOptionsUiState,
    onDismiss: () -> Unit,
    onEdit: (DeviceConnectType?) -> Unit,
) {
    var type by remember { mutableStateOf<DeviceConnectType?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_client_access) },
        text = {
            Column {
                Text(AppStrings.ui_arg0_devices_selected.format(displayCount.coerceAtMost(selectedCount).toString()))
                ChoiceChips(AppStrings.ui_client_access, clientOptions.options, type) { type = it }
            }
        },
        confirmButton = { TextButton(onClick = { onEdit(type) }, enabled = type != null) { Text(AppStrings.ui_save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/**
 * Asks the access key of [deviceName], a peer that wants one to pair; [onConnect] gets the key.
 */
@Composable
fun DeviceAccessKeyDialog(deviceName: String, onConnect: (String) -> Unit, onDismiss: () -> Unit) {
    var key by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_enter_access_key) },
        text = {
            Column {
                Text(deviceName)
                PasswordOutlinedTextField(key, { key = it }, Modifier.testTag("access-key:input"), label = { Text(AppStrings.ui_access_key) })
            }
        },
        confirmButton = { TextButton(onClick = { onConnect(key) }, enabled = key.isNotEmpty()) { Text(AppStrings.ui_connect) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}
