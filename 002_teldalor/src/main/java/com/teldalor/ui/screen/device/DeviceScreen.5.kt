/*
 * Turns the device screen's dialog confirmations into coroutine work that saves device changes and
 * pushes them to the worker, and builds the top app bar for browsing, searching and
 * multi-selection. The three confirm handlers only launch a suspend call in the given scope. The
 * batch submitters go through the chosen items in order. For each item they update the device
 * through DeviceSettingsState and then send the validated rules to UnifiedDeputyExecutor. Whether
 * the batch ends at the first failure or after the last item, they read the selected ids, hide the
 * dialog, refresh the device lists, clear the selection and show a result dialog. The top bar
 * reads and writes the same MutableState holders for selection mode, selected ids and search.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.dialog.CombinedDeviceEditResult
import com.teldalor.ui.components.dialog.DeviceBatchServerAccessResult
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

class DeviceScreen : AppScreenRoute {

    /**
     * Returns at once. The edit is applied by submitCombinedDeviceEdit inside a coroutine launched
     * in scope, so it is cancelled together with that scope.
     */
    private fun onCombinedDeviceEditConfirmed(
        scope: CoroutineScope,
        deviceSettingsState: DeviceSettingsState,
        item: DeviceDisplayItem,
        deviceCertificateState: DeviceCertificateState,
        deviceState: DeviceState,
        fileState: FileState,
        deskType: State<*>,
        database: TeldaLorDatabase,
        deviceType: MutableState<*>,
        searchQuery: MutableState<String>,
        devices: MutableState<*>,
        clientAccessDevices: MutableState<*>,
        result: CombinedDeviceEditResult,
    ) {
        scope.launch {
            submitCombinedDeviceEdit(deviceSettingsState, item, result, deviceCertificateState, deviceState, fileState, deskType, database, deviceType, searchQuery, devices, clientAccessDevices)
        }
    }

    /**
     * Non-suspending entry point for the server access dialog. It launches
     * submitDeviceBatchServerAccess in scope, so the caller never waits for the device writes.
     */
    private fun onBatchServerAccessConfirmed(
        scope: CoroutineScope,
        selectedDisplayItems: List<DeviceDisplayItem>,
        deviceSettingsState: DeviceSettingsState,
        deviceCertificateState: DeviceCertificateState,
        database: TeldaLorDatabase,
        deviceType: MutableState<*>,
        searchQuery: MutableState<String>,
        devices: MutableState<*>,
        clientAccessDevices: MutableState<*>,
        selectedDeviceIds: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        showBatchServerAccessDialog: MutableState<Boolean>,
        result: DeviceBatchServerAccessResult,
    ) {
        scope.launch {
            submitDeviceBatchServerAccess(selectedDisplayItems, deviceSettingsState, result, deviceCertificateState, database, deviceType, searchQuery, devices, clientAccessDevices, selectedDeviceIds, selectionMode, showBatchServerAccessDialog)
        }
    }

    /**
     * Entry point for the client access dialog. The chosen connectionType is handed to
     * submitDeviceBatchClientAccess, which uses it only to build the success message.
     */
    private fun onBatchClientAccessConfirmed(
        scope: CoroutineScope,
        selectedDisplayItems: List<DeviceDisplayItem>,
        deviceSettingsState: DeviceSettingsState,
        database: TeldaLorDatabase,
        deviceType: MutableState<*>,
        searchQuery: MutableState<String>,
        devices: MutableState<*>,
        clientAccessDevices: MutableState<*>,
        selectedDeviceIds: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        showBatchClientAccessDialog: MutableState<Boolean>,
        connectionType: DeviceConnectType,
    ) {
        scope.launch {
            submitDeviceBatchClientAccess(selectedDisplayItems, deviceSettingsState, connectionType, database, deviceType, searchQuery, devices, clientAccessDevices, selectedDeviceIds, selectionMode, showBatchClientAccessDialog)
        }
    }

    /**
     * Applies the dialog's server access flag to each item one at a time and stops at the first
     * item that fails. Items already processed before the failing one are not reverted here. Each
     * exit path hides the dialog, refreshes the lists, clears the selection and shows exactly one
     * dialog.
     */
    private suspend fun submitDeviceBatchServerAccess(displayItems: List<DeviceDisplayItem>, deviceSettingsState: DeviceSettingsState, result: DeviceBatchServerAccessResult, deviceCertificateState: DeviceCertificateState, database: TeldaLorDatabase, deviceType: MutableState<*>, searchQuery: MutableState<String>, devices: MutableState<*>, clientAccessDevices: MutableState<*>, selectedDeviceIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, showBatchServerAccessDialog: MutableState<Boolean>) {
        for (item in displayItems) {
            // copy keeps every other field of the stored device and changes only
            // serverReceiveAllowed to the value chosen in the dialog.
            val baseDevice = item.device.copy(serverReceiveAllowed = result.serverAccessEnabled)
            // The outcome carries a success flag, an optional errorCode and the workingContext
            // that the worker submission below needs.
            val outcome = deviceSettingsState.updateDeviceAsync(baseDevice)
            if (!outcome.success) {
                // The ids must be read before refreshAndClearSelection empties them, because their
                // count is used in the message built afterwards.
                val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
                setShowBatchServerAccessDialog(
                    showBatchServerAccessDialog,
                    false
                )
                // refreshDevices is evaluated first as an argument, so the lists are reloaded
                // before the selection is cleared.
                refreshAndClearSelection(
                    refreshDevices(deviceCertificateState, database, deviceType, searchQuery, devices, clientAccessDevices),
                    selectedDeviceIds,
                    selectionMode
                )
                // The second argument counts the items not yet done, including the failing one.
                // For example, with 5 ids selected and a failure at index 2, it reads 5 - 2 = 3,
                // giving "3/5". A missing errorCode becomes an empty string.
                showDeviceResetDialog(baseDevice, "deputy_submit_device_edit_failed", listOf(outcome.errorCode ?: "", buildString {
                    append(selectedIds.size - displayItems.indexOf(item))
                    append("/")
                    append(selectedIds.size)
                }), null, true)
                return
            }
            // Reached only after the device update succeeded. It pushes the rules held in that
            // update's working context to the worker.
            val workerResult = rulesync.teldalor.deputy.UnifiedDeputyExecutor.submitValidatedDeviceRulesToWorkerCore(outcome.workingContext)
            val failureReason = workerResult.failureReasonOrNull()
            // A service that is not available counts as a failure even when failureReasonOrNull
            // returns null. The message then carries an empty reason.
            if (!workerResult.serviceAvailable || failureReason != null) {
                val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
                setShowBatchServerAccessDialog(
                    showBatchServerAccessDialog,
                    false
                )
                refreshAndClearSelection(
                    refreshDevices(deviceCertificateState, database, deviceType, searchQuery, devices, clientAccessDevices),
                    selectedDeviceIds,
                    selectionMode
                )
                showDeviceResetDialog(baseDevice, "deputy_submit_device_filter_failed", listOf(failureReason ?: "", buildString {
                    append(selectedIds.size - displayItems.indexOf(item))
                    append("/")
                    append(selectedIds.size)
                }), null, true)
                return
            }
        }
        // Reached only when every item passed both steps, including when displayItems is empty.
        val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
        setShowBatchServerAccessDialog(
            showBatchServerAccessDialog,
            false
        )
        refreshAndClearSelection(
            refreshDevices(deviceCertificateState, database, deviceType, searchQuery, devices, clientAccessDevices),
            selectedDeviceIds,
            selectionMode
        )
        // The success message gets the selected count, a label chosen by serverAccessEnabled, and
        // the literal "true".
        showDeviceResetDialog(null, "deputy_submit_all_success", listOf(selectedIds.size.toString(), if (result.serverAccessEnabled) AppStrings.ui_observe_mode else AppStrings.ui_stop_observing, "true"), null, true)
    }

    /**
     * Same flow as the server batch, but it always sets clientAssignmentReceiveAllowed to true.
     * Here connectionType affects only the success message, not the saved device.
     */
    private suspend fun submitDeviceBatchClientAccess(displayItems: List<DeviceDisplayItem>, deviceSettingsState: DeviceSettingsState, connectionType: DeviceConnectType, database: TeldaLorDatabase, deviceType: MutableState<*>, searchQuery: MutableState<String>, devices: MutableState<*>, clientAccessDevices: MutableState<*>, selectedDeviceIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, showBatchClientAccessDialog: MutableState<Boolean>) {
        for (item in displayItems) {
            val baseDevice = item.device.copy(clientAssignmentReceiveAllowed = true)
            val outcome = deviceSettingsState.updateDeviceAsync(baseDevice)
            if (!outcome.success) {
                val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
                setShowBatchClientAccessDialog(
                    showBatchClientAccessDialog,
                    false
                )
                // On failure, the lists are refreshed through the failing outcome's certificate
                // repository rather than a DeviceCertificateState.
                refreshAndClearSelection(
                    refreshDevices(
                        outcome.workingContext.deviceCertificateRepository,
                        database,
                        deviceType,
                        searchQuery,
                        devices,
                        clientAccessDevices
                    ),
                    selectedDeviceIds,
                    selectionMode
                )
                // Uses the same remaining/total count as the server batch: the count of selected
                // ids minus the failing item's index, over the count of selected ids.
                showDeviceResetDialog(baseDevice, "deputy_submit_device_edit_failed", listOf(outcome.errorCode ?: "", buildString {
                    append(selectedIds.size - displayItems.indexOf(item))
                    append("/")
                    append(selectedIds.size)
                }), null, true)
                return
            }
            // Runs only after updateDeviceAsync reported success for this item.
            val workerResult = rulesync.teldalor.deputy.UnifiedDeputyExecutor.submitValidatedDeviceRulesToWorkerCore(outcome.workingContext)
            val failureReason = workerResult.failureReasonOrNull()
            if (!workerResult.serviceAvailable || failureReason != null) {
                val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
                setShowBatchClientAccessDialog(
                    showBatchClientAccessDialog,
                    false
                )
                refreshAndClearSelection(
                    refreshDevices(
                        outcome.workingContext.deviceCertificateRepository,
                        database,
                        deviceType,
                        searchQuery,
                        devices,
                        clientAccessDevices
                    ),
                    selectedDeviceIds,
                    selectionMode
                )
                // Uses the worker's failure reason, or an empty string when the service was
                // unavailable without giving one.
                showDeviceResetDialog(baseDevice, "deputy_submit_device_filter_failed", listOf(failureReason ?: "", buildString {
                    append(selectedIds.size - displayItems.indexOf(item))
                    append("/")
                    append(selectedIds.size)
                }), null, true)
                return
            }
        }
        val selectedIds = getSelectedDeviceIds(selectedDeviceIds)
        setShowBatchClientAccessDialog(
            showBatchClientAccessDialog,
            false
        )
        // On success, the lists are refreshed through the repository held by deviceSettingsState.
        refreshAndClearSelection(
            refreshDevices(
                deviceSettingsState.deviceCertificateRepository,
                database,
                deviceType,
                searchQuery,
                devices,
                clientAccessDevices
            ),
            selectedDeviceIds,
            selectionMode
        )
        // The success message gets the selected count, the label text for connectionType and the
        // chainName for that type.
        showDeviceResetDialog(null, "deputy_submit_all_success", listOf(selectedIds.size.toString(), rulesync.teldalor.i18n.AppText.connectTypeLabel(connectionType), chainName(connectionType)), null, true)
    }

    /**
     * The bar has two modes driven by selectionMode. Browsing shows a title, back navigation and
     * an entry into multi-select. Selection mode shows the selected count, a close action and
     * select-all. The search button is present in both modes.
     */
    @Composable
    private fun topBar(
        selectionMode: MutableState<Boolean>,
        selectedDeviceIds: MutableState<Set<String>>,
        navigator: AppNavigator,
        displayItems: List<DeviceDisplayItem>,
        selectableDeviceIds: Set<String>,
        searchQuery: MutableState<String>,
        searchDraft: MutableState<String>,
        showSearchDialog: MutableState<Boolean>,
        hasAllVisibleSelected: Boolean,
    ) {
        // In selection mode the title fills the selected-items template with the current count.
        // Otherwise it shows the screen name.
        TopAppBar(
            title = {
                Text(if (isSelectionMode(selectionMode)) AppStrings.ui_arg0_items_selected.format(getSelectedDeviceIds(selectedDeviceIds).size.toString()) else AppStrings.ui_device_management)
            },
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (isSelectionMode(selectionMode)) {
                            // Closing selection mode goes through clearSelection instead of
                            // leaving the screen, so the back arrow pops the navigator only when
                            // not selecting.
                            clearSelection(selectedDeviceIds, selectionMode, true)
                        } else {
                            navigator.pop()
                        }
                    },
                ) {
                    // The icon follows the same mode check as the click handler, so Close always
                    // pairs with clearing the selection and ArrowBack with pop.
                    Icon(
                        if (isSelectionMode(selectionMode)) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                    )
                }
            },
            actions = {
                val hasSearchFilter = getSearchQuery(searchQuery).isNotBlank()
                IconToggleButton(
                    checked = hasSearchFilter,
                    onCheckedChange = {
                        setSearchDraft(searchDraft, getSearchQuery(searchQuery))
                        setShowSearchDialog(showSearchDialog, true)
                    },
                ) {
                    // The toggle's checked state only shows whether a non-blank query is applied.
                    // Pressing it never changes the query directly: it copies the current query
                    // into the draft and opens the search dialog.
                    Icon(Icons.Default.Search, contentDescription = AppStrings.ui_search_devices)
                }
                if (isSelectionMode(selectionMode) && displayItems.isNotEmpty()) {
                    // Shown only in selection mode when the filtered list has items.
                    // toggleAllVisibleDeviceIds computes the new selection from the selectable ids
                    // and the current selection.
                    IconButton(
                        onClick = {
                            setSelectedDeviceIds(
                                selectedDeviceIds,
                                toggleAllVisibleDeviceIds(
                                    visibleDeviceIds = selectableDeviceIds,
                                    selectedDeviceIds = getSelectedDeviceIds(selectedDeviceIds),
                                ),
                            )
                        },
                    ) {
                        // hasAllVisibleSelected comes from the caller and only switches the spoken
                        // description between select all and deselect all.
                        Icon(
                            Icons.Default.DoneAll,
                            contentDescription = if (hasAllVisibleSelected) AppStrings.ui_deselect_all else AppStrings.ui_select_all,
                        )
                    }
                }
                if (!isSelectionMode(selectionMode) && selectableDeviceIds.isNotEmpty()) {
                    // Offered only outside selection mode and when at least one device can be
                    // selected. It only switches the mode on and leaves the selected ids
                    // unchanged.
                    IconButton(
                        onClick = { setSelectionMode(selectionMode, true) },
                    ) {
                        Icon(Icons.Default.EditNote, contentDescription = AppStrings.ui_enter_multi_select_mode)
                    }
                }
            },
        )
        }
}
