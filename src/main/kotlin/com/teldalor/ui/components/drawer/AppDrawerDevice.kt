package com.teldalor.ui.components.drawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.Device
import com.teldalor.ui.components.dialog.DisconnectAllDevicesDialog
import com.teldalor.ui.components.dialog.DisconnectDeviceDialog
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * This machine's addresses and the suggestions for the address field.
 */
data class LocalIpAddressState(
    val isAvailable: Boolean,
    val ipAddresses: List<String>,
    val addressInputSuggestions: StringListUiState,
)

/**
 * The `a.b.c.` prefixes of [addresses], for typing a neighbour's address.
 */
internal fun appDrawerDeviceAddressInputPrefixes(addresses: List<String>): List<String> =
    addresses.map { it.substringBeforeLast('.') + "." }.distinct()

/**
 * The drawer's device section, its address part folded until opened: this machine's addresses, connect by IP and optional port (the
 * file-share port when empty), the connected devices with disconnect one, and disconnect all.
 */
@Composable
fun AppDrawerDevice() {
    val deviceState = koinInject<DeviceState>()
    val scope = rememberCoroutineScope()
    // The local addresses are gathered once per composition lifetime. A network change is not
    // picked up until the section is recreated.
    val addresses = remember { buildLocalIpAddressState() }
    // The IP field starts with the first suggestion, or stays empty when there is none.
    var ip by remember { mutableStateOf(addresses.addressInputSuggestions.items.firstOrNull().orEmpty()) }
    var port by remember { mutableStateOf("") }
    // This holds the device whose disconnect awaits confirmation. When it is null, no
    // single-device dialog is shown.
    var disconnecting by remember { mutableStateOf<Device?>(null) }
    var disconnectingAll by remember { mutableStateOf(false) }
    // The section starts collapsed, which hides only the address form.
    var expanded by remember { mutableStateOf(false) }
    AppDrawerItem(
        title = AppStrings.ui_connect_by_address,
        trailingContent = {
            IconButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("device-address-expand")) {
                // The icon shows which way the next tap will fold the section, and the same text
                // serves as its accessibility label.
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, AppStrings.ui_connect_by_address)
            }
        },
    ) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (expanded) {
            // Each suggestion gets a trailing asterisk, so a prefix such as "192.168.1." reads as
            // "192.168.1.*".
            Text(
                AppStrings.ui_local_addresses_arg0.format(addresses.addressInputSuggestions.items.joinToString { it + "*" }),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The IP and port fields are free text, and no check is applied here.
                OutlinedTextField(ip, { ip = it }, Modifier.width(140.dp).testTag("device-address-ip"), label = { Text(AppStrings.ui_ip_address) }, singleLine = true)
                OutlinedTextField(port, { port = it }, Modifier.width(80.dp).testTag("device-address-port"), label = { Text(AppStrings.ui_port) }, singleLine = true)
            }
            // Both fields are trimmed. A blank port becomes null, which connectDeviceByAddress
            // receives as is.
            TextButton(
                onClick = { scope.launch { connectDeviceByAddress(deviceState, ip.trim(), port.trim().ifEmpty { null }) } },
                modifier = Modifier.testTag("device-address-connect"),
            ) { Text(AppStrings.ui_connect) }
            }
            // The device list sits outside the expanded block, so connected devices stay visible
            // while the address form is folded.
            deviceState.devices.forEach { device ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(device.name, Modifier.weight(1f))
                    IconButton(onClick = { disconnecting = device }) { Icon(Icons.Filled.LinkOff, AppStrings.button_disconnect_device) }
                }
            }
            // The disconnect-all button appears only when at least one device is connected.
            if (deviceState.devices.isNotEmpty()) {
                TextButton(onClick = { disconnectingAll = true }) { Text(AppStrings.ui_disconnect_all) }
            }
        }
    }
    // The socket device is matched by id. A listed device without a matching socket device is
    // skipped without notice.
    fun disconnect(device: Device) {
        deviceState.socketDevices.firstOrNull { it.id == device.id }?.let(deviceState::disconnectSocketDevice)
    }
    // The dialog takes the database Device type, so the device's type is passed as its enum name.
    disconnecting?.let { device ->
        DisconnectDeviceDialog(
            selectedDevice = com.teldalor.db.Device(device.id, device.name, device.type.name),
            onConfirm = { disconnect(device); disconnecting = null },
            onDismiss = { disconnecting = null },
        )
    }
    if (disconnectingAll) {
        DisconnectAllDevicesDialog(
            onConfirm = { deviceState.devices.toList().forEach(::disconnect); disconnectingAll = false },
            onDismiss = { disconnectingAll = false },
        )
    }
}
