package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import strings.AppStrings

/**
 * The selected ids that are still visible.
 */
fun retainVisibleDeviceSelection(selectedDeviceIds: Set<String>, visibleDeviceIds: Set<String>): Set<String> =
    selectedDeviceIds intersect visibleDeviceIds

/**
 * Asks in the snackbar with [message]; on its delete action runs [deleteAction] with [deviceIds].
 */
suspend fun confirmDeviceDeletion(
    snackbarHostState: SnackbarHostState,
    deviceIds: List<String>,
    message: String,
    deleteAction: suspend (List<String>) -> Unit,
) {
    val result = snackbarHostState.showSnackbar(message, actionLabel = AppStrings.ui_delete, withDismissAction = true)
    if (result == SnackbarResult.ActionPerformed) deleteAction(deviceIds)
}
