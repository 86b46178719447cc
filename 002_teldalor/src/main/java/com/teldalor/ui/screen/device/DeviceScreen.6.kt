/*
 * Builds the pieces of the device list screen: a snackbar host, the floating action button area,
 * and a full-width device type filter placed inside a lazy grid, plus span and key helpers for
 * that grid. Shared screen state comes in as MutableState holders, and the composables read and
 * write it directly. Whether the batch button is showing and whether selection mode is on decide
 * which floating button appears. A batch sync snapshots the selected ids and runs runBatchAction
 * in a coroutine. Changing the type filter clears the selection, stores the new type and then
 * reloads the device list for it.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a data class, this route's equality and hashCode come from isHost alone, so two
 * DeviceScreen routes with the same flag compare equal.
 */
data class DeviceScreen(val isHost: Boolean = false) : AppScreenRoute {

    /**
     * Composable
     * Snackbar host for device batch actions.
     */
    @Composable
    private fun DeviceSnackbarHost(snackbarHostState: SnackbarHostState) {
        // DeviceFloatingActions hands the same SnackbarHostState to runBatchAction, so this host
        // is where anything shown through that state appears.
        SnackbarHost(hostState = snackbarHostState)
    }

    /**
     * Composable
     * Shows add-device FAB in browse mode and batch-action FAB in selection mode.
     */
    @Composable
    private fun DeviceFloatingActions(
        showBatchActions: Boolean,
        selectedDisplayItems: List<DeviceDisplayItem>,
        scope: CoroutineScope,
        database: TeldaLorDatabase,
        deviceState: DeviceState,
        deviceCertificateState: DeviceCertificateState,
        deskType: State<*>,
        fileState: FileState,
        deviceSettingsState: DeviceSettingsState,
        navigator: AppNavigator,
        showBatchServerAccessDialog: MutableState<Boolean>,
        showBatchClientAccessDialog: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        deviceType: MutableState<DeviceType>,
        searchQuery: MutableState<String>,
        devices: MutableState<List<DeviceDisplayItem>>,
        clientAccessDevices: MutableState<List<DeviceDisplayItem>>,
        selectedDeviceIds: MutableState<List<String>>,
        selectionMode: MutableState<Boolean>,
    ) {
        // The batch button takes precedence. The add button appears only when batch actions are
        // hidden and selection mode is off, so selection mode without batch actions shows no
        // button at all.
        if (showBatchActions) {
            // The server and client access callbacks only set their dialog flag to true. The sync
            // callback is re-created whenever the selected items, scope, database or any of the
            // listed state holders change.
            DeviceBatchActionsFab(
                onServerAccess = remember { { setShowBatchServerAccessDialog(showBatchServerAccessDialog, true) } },
                onClientAccess = remember { { setShowBatchClientAccessDialog(showBatchClientAccessDialog, true) } },
                onSync = remember(
                    selectedDisplayItems, scope, database, deviceState,
                    deviceCertificateState, deskType, fileState, deviceSettingsState,
                ) {
                    {
                        // The ids are read at tap time, before the launch, so the coroutine works
                        // on the selection as it stood when tapped even if selectedDisplayItems
                        // changes while it runs.
                        val ids = selectedDisplayItems.map { it.id }
                        // Launching in the supplied scope keeps the suspending batch work out of
                        // the click handler, and the work is cancelled along with that scope.
                        scope.launch {
                            // The filter, list and selection states go in as MutableState
                            // references, so any writes runBatchAction makes reach every
                            // composable that reads them.
                            runBatchAction(
                                snackbarHostState = snackbarHostState,
                                deviceIds = ids,
                                deviceSettingsState = deviceSettingsState,
                                database = database,
                                deviceState = deviceState,
                                deviceCertificateState = deviceCertificateState,
                                fileState = fileState,
                                deskType = deskType,
                                deviceType = deviceType,
                                searchQuery = searchQuery,
                                devices = devices,
                                clientAccessDevices = clientAccessDevices,
                                selectedDeviceIds = selectedDeviceIds,
                                selectionMode = selectionMode,
                            )
                        }
                    }
                },
            )
        } else if (!isSelectionMode(selectionMode)) {
            // The click lambda is remembered per navigator, and each tap pushes a fresh
            // DeviceRoleScreen.
            ExtendedFloatingActionButton(
                icon = { Icon(Icons.Default.Add, contentDescription = "Add Device") },
                text = { Text("Add Device") },
                onClick = remember(navigator) { { navigator.push(DeviceRoleScreen()) } },
            )
        }
    }

    /**
     * Creates a grid item spanning the full width for the device type segmented row.
     */
    private fun headerSpan(item: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(item.maxLineSpan)

    /**
     * Composable
     * Full-width device type filter for the device list grid.
     */
    @Composable
    private fun LazyGridItemScope.deviceTypeRow(
        scope: CoroutineScope,
        database: TeldaLorDatabase,
        deviceType: MutableState<DeviceType>,
        selectedDeviceIds: MutableState<List<String>>,
        selectionMode: MutableState<Boolean>,
        searchQuery: MutableState<String>,
        devices: MutableState<List<DeviceDisplayItem>>,
    ) {
        // The row fills the width of its grid item, which headerSpan can stretch across the full
        // line by returning maxLineSpan.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Each option is destructured into a value and a label. Passing the index and the
            // option count to itemShape gives the first and last buttons the rounded outer corners
            // of a segmented row.
            defaultDeviceTypeOptions.forEachIndexed { index, (value, label) ->
                val isSelected = getDeviceType(deviceType) == value
                // The selected state is recomputed from deviceType on every recomposition, so at
                // most one button matches the current type.
                SegmentedButton(
                    selected = isSelected,
                    onClick = remember(value, scope, database) {
                        {
                            // The order matters here. Clearing first drops ids picked under the
                            // old type, and setting the type before the launch lets
                            // loadDevicesOfType read the new value. Tapping the already-selected
                            // type still clears the selection and reloads.
                            clearSelection(selectedDeviceIds, selectionMode)
                            setDeviceType(deviceType, value)
                            scope.launch {
                                // The reload uses the current search query and writes the result
                                // into devices, so the active text filter survives a type change.
                                loadDevicesOfType(
                                    database = database,
                                    deviceType = deviceType,
                                    searchQuery = searchQuery,
                                    devices = devices,
                                )
                            }
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = defaultDeviceTypeOptions.size,
                    ),
                    label = { Text(label) },
                )
            }
        }
    }

    /**
     * Creates a full-width grid item span.
     */
    private fun deviceRowSpan(item: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(item.maxLineSpan)

    /**
     * Returns a stable list key for a device display item (uses device id).
     */
    private fun deviceItemKey(item: DeviceDisplayItem): Any = item.id
}
