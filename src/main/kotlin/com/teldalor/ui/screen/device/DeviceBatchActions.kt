package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import strings.AppStrings

/**
 * The selection's bottom bar: edit server / client access, connect, disconnect and the three
 * deletes. Nothing is enabled while none of the [selectedCount] devices is shown ([displayCount]);
 * edit and connect also need [canEditOrConnect].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceBatchActionsBar(
    selectedCount: Int,
    displayCount: Int,
    canEditOrConnect: Boolean,
    onEditServer: () -> Unit,
    onEditClient: () -> Unit,
    onConnect: () -> Unit,
    onDeleteServer: () -> Unit,
    onDisconnect: () -> Unit,
    onDeleteClient: () -> Unit,
    onDeleteAll: () -> Unit,
) {
    val enabled = selectedCount > 0 && displayCount > 0
    Surface(tonalElevation = 3.dp) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            TextButton(onClick = onEditServer, enabled = enabled && canEditOrConnect) { Text(AppStrings.ui_server_access) }
            TextButton(onClick = onEditClient, enabled = enabled && canEditOrConnect) { Text(AppStrings.ui_client_access) }
            TextButton(onClick = onConnect, enabled = enabled && canEditOrConnect) { Text(AppStrings.ui_connect_selected) }
            TextButton(onClick = onDisconnect, enabled = enabled) { Text(AppStrings.ui_disconnect_running_clients) }
            TextButton(onClick = onDeleteServer, enabled = enabled) { Text(AppStrings.ui_delete_server_access) }
            TextButton(onClick = onDeleteClient, enabled = enabled) { Text(AppStrings.ui_delete_client_access) }
            TextButton(onClick = onDeleteAll, enabled = enabled) { Text(AppStrings.ui_delete_all) }
        }
    }
}

/**
 * Connects every one of [socketDevices] not connected or connecting yet, side by side; a failed
 * connect is left to [DeviceState.connectionFailure]. Returns the message telling how many connected.
 */
suspend fun connectSelectedDevices(socketDevices: List<SocketDevice>, deviceState: DeviceState): String {
    coroutineScope {
        socketDevices.filter { it.connectType != ConnectType.Connect && it.connectType != ConnectType.Loading }
            .map { async { runCatching { deviceState.connect(it) } } }.awaitAll()
    }
    val ids = socketDevices.map { it.id }
    val connected = deviceState.socketDevices.count { it.id in ids && it.connectType == ConnectType.Connect }
    return AppStrings.ui_connected_arg0_of_arg1_devices.format(connected.toString(), socketDevices.size.toString())
}

/**
 * Closes the outgoing connections among [socketDevices] (connected or connecting); returns the
 * message telling how many were closed.
 */
fun disconnectSelectedClient(socketDevices: List<SocketDevice>, deviceState: DeviceState): String {
    val closed = socketDevices.filter { it.connectType == ConnectType.Connect || it.connectType == ConnectType.Loading }
        .count { deviceState.disconnectSocketDevice(it) }
    return AppStrings.ui_disconnected_arg0_devices.format(closed.toString())
}

/** Deletes the server access rows of [ids], and each device left with no access row. */
fun deleteServerAccessAndDevice(ids: List<String>, database: TeldaLorDatabase) =
    deleteAccessAndDevice(ids, database, DeviceCategory.SERVER)

/** Deletes the client access rows of [ids], and each device left with no access row. */
fun deleteClientAccessAndDevice(ids: List<String>, database: TeldaLorDatabase) =
    deleteAccessAndDevice(ids, database, DeviceCategory.CLIENT)

private fun deleteAccessAndDevice(ids: List<String>, database: TeldaLorDatabase, category: DeviceCategory) {
    ids.distinct().forEach { id ->
        database.deviceConnectQueries.deleteByIdAndCategory(id, category.name)
        if (DeviceCategory.entries.none { database.deviceConnectQueries.select(id, it.name).executeAsOneOrNull() != null }) {
            database.deviceQueries.deleteById(id)
        }
    }
}
