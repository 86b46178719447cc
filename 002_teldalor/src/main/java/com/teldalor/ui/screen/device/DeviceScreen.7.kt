/*
 * Builds the device list grid for the device screen, plus small adapters that turn list callbacks
 * into typed handlers. DeviceGrid lays out a GridList with padding and spacing, then calls
 * deviceGridItems. That always emits a full-width header, followed by either a full-width empty
 * placeholder or one cell per display item keyed by its id. The MutableState arguments are passed
 * through unchanged, so the header and every cell read and write the same selection, search,
 * device-list and dialog state owned by the caller. acceptPendingDevice reads the pending device
 * synchronously before launching the accept call.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.extensions.DeviceIcon
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The private helpers below keep no fields of their own; every piece of state they use arrives as
 * a parameter.
 */
class DeviceScreen : AppScreenRoute {

    /**
     * Declared on LazyGridScope so it can run inside GridList's content lambda. The header gets
     * the type filter, search query, selection and device list, so it can change what the cells
     * below show.
     */
    private fun LazyGridScope.deviceGridItems(
        displayItems: List<DeviceDisplayItem>,
        scope: CoroutineScope,
        database: TeldaLorDatabase,
        deviceType: MutableState<DeviceConnectType?>,
        selectedDeviceIds: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        searchQuery: MutableState<String>,
        devices: MutableState<List<DeviceConfig>>,
        deviceState: DeviceState,
        deviceCertificateState: DeviceCertificateState,
        deskType: State<Boolean>,
        fileState: FileState,
        deviceSettingsState: DeviceSettingsState,
        selectedManagedItem: MutableState<DeviceDisplayItem?>,
        selectedDevice: MutableState<DeviceConfig?>,
        editedName: MutableState<String>,
        showEditDialog: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        clientAccessDevices: MutableState<List<SocketDevice>>,
        incomingConnectedDevices: MutableState<List<SocketDevice>>,
    ) {
        // maxLineSpan makes the header fill a whole row whatever the column count, e.g. 3 of 3
        // columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            DeviceListHeader(
                scope = scope,
                database = database,
                deviceType = deviceType,
                selectedDeviceIds = selectedDeviceIds,
                selectionMode = selectionMode,
                searchQuery = searchQuery,
                devices = devices,
            )
        }
        // The header stays above the placeholder, so a search that matches nothing still shows the
        // header with its query.
        if (displayItems.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                DeviceListEmpty()
            }
        } else {
            // Keying by id ties each cell's remembered state to its device when the list reorders.
            // Ids must be unique, because the lazy grid throws on a duplicate key.
            items(displayItems, key = { it.id }) { item ->
                DeviceGridItem(
                    item = item,
                    scope = scope,
                    database = database,
                    deviceState = deviceState,
                    deviceCertificateState = deviceCertificateState,
                    deskType = deskType,
                    fileState = fileState,
                    deviceSettingsState = deviceSettingsState,
                    selectionMode = selectionMode,
                    selectedDeviceIds = selectedDeviceIds,
                    selectedManagedItem = selectedManagedItem,
                    selectedDevice = selectedDevice,
                    editedName = editedName,
                    showEditDialog = showEditDialog,
                    snackbarHostState = snackbarHostState,
                    deviceType = deviceType,
                    searchQuery = searchQuery,
                    devices = devices,
                    clientAccessDevices = clientAccessDevices,
                    incomingConnectedDevices = incomingConnectedDevices,
                )
            }
        }
    }

    @Composable
    private fun DeviceGrid(
        showBatchActions: Boolean,
        scope: CoroutineScope,
        database: TeldaLorDatabase,
        displayItems: List<DeviceDisplayItem>,
        deviceState: DeviceState,
        deviceCertificateState: DeviceCertificateState,
        deskType: State<Boolean>,
        fileState: FileState,
        deviceSettingsState: DeviceSettingsState,
        selectionMode: MutableState<Boolean>,
        deviceType: MutableState<DeviceConnectType?>,
        selectedDeviceIds: MutableState<Set<String>>,
        searchQuery: MutableState<String>,
        devices: MutableState<List<DeviceConfig>>,
        selectedManagedItem: MutableState<DeviceDisplayItem?>,
        selectedDevice: MutableState<DeviceConfig?>,
        editedName: MutableState<String>,
        showEditDialog: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        clientAccessDevices: MutableState<List<SocketDevice>>,
        incomingConnectedDevices: MutableState<List<SocketDevice>>,
        paddingValues: PaddingValues,
    ) {
        // The caller's paddingValues are applied first, then a further 16dp inset on each side
        // inside them.
        GridList(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            // No room is kept for the FAB while selecting without batch actions.
            bottomPadding = if (!showBatchActions && selectionMode.value) 0.dp else gridListFabPadding,
            horizontalSpacing = 12.dp,
            verticalSpacing = 12.dp,
        ) {
            // Forwards every argument by name, so a new piece of cell state must be added both
            // here and in deviceGridItems.
            deviceGridItems(
                displayItems = displayItems,
                scope = scope,
                database = database,
                deviceType = deviceType,
                selectedDeviceIds = selectedDeviceIds,
                selectionMode = selectionMode,
                searchQuery = searchQuery,
                devices = devices,
                deviceState = deviceState,
                deviceCertificateState = deviceCertificateState,
                deskType = deskType,
                fileState = fileState,
                deviceSettingsState = deviceSettingsState,
                selectedManagedItem = selectedManagedItem,
                selectedDevice = selectedDevice,
                editedName = editedName,
                showEditDialog = showEditDialog,
                snackbarHostState = snackbarHostState,
                clientAccessDevices = clientAccessDevices,
                incomingConnectedDevices = incomingConnectedDevices,
            )
        }
    }

    /**
     * Precondition: pendingNewDevice must hold a device when this is called, because the !! below
     * throws a NullPointerException on null.
     */
    private fun acceptPendingDevice(
        scope: CoroutineScope,
        pendingNewDevice: State<SocketDevice?>,
        deviceState: DeviceState,
        isAuto: Boolean,
    ) {
        // The value is read before launching, so the accepted device is the one pending at call
        // time even if the state changes before the coroutine runs.
        val device = pendingNewDevice.value!!
        scope.launch {
            // isAuto is passed through unchanged, and the accept work runs in the caller's scope,
            // which ties its lifetime to that scope.
            deviceState.acceptNewDevice(device, isAuto)
        }
    }

    @Composable
    private fun DeviceListItemIcon(item: DeviceDisplayItem) {
        // A 10dp padding around the 24dp icon gives a 44dp box, centred.
        Box(
            modifier = Modifier.padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            item.type.DeviceIcon(modifier = Modifier.size(24.dp))
        }
    }

    /**
     * Adapts a no-argument toggle to a (Boolean) -> Unit callback by discarding the Boolean. Both
     * true and false therefore make the same onSelectionToggle call, which decides the new state
     * itself.
     */
    private fun selectionToggle(onSelectionToggle: () -> Unit): (Boolean) -> Unit =
        { onSelectionToggle() }

    /**
     * Fixes the category to SERVER, so a caller that picks only a connection type updates
     * server-side access, e.g. type T becomes onQuickUpdateAccess(SERVER, T).
     */
    private fun serverAccessUpdate(
        onQuickUpdateAccess: (DeviceCategory, DeviceConnectType) -> Unit,
    ): (DeviceConnectType) -> Unit =
        { connectionType -> onQuickUpdateAccess(DeviceCategory.SERVER, connectionType) }

    /**
     * Same as serverAccessUpdate but with the category fixed to CLIENT.
     */
    private fun clientAccessUpdate(
        onQuickUpdateAccess: (DeviceCategory, DeviceConnectType) -> Unit,
    ): (DeviceConnectType) -> Unit =
        { connectionType -> onQuickUpdateAccess(DeviceCategory.CLIENT, connectionType) }
}
