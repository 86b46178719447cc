/*
 * Shows a short snackbar with the permission's path and a delete action, and deletes the
 * permission from the state only if the user taps that action.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.db.DevicePermission
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.device.DevicePermissionState

import strings.AppStrings

internal suspend fun confirmAndDeletePermission(
    snackbarHostState: SnackbarHostState,
    permission: DevicePermission,
    state: DevicePermissionState,
) {
    // Both SnackbarResult values are handled, so a dismissal leaves the state untouched.
    when (
        snackbarHostState.showLatestSnackbar(
            permission.path,
            AppStrings.ui_delete,
            true,
            SnackbarDuration.Short,
        )
    ) {
        SnackbarResult.Dismissed -> {
            // User dismissed, do nothing
        }
        SnackbarResult.ActionPerformed -> {
            // User confirmed deletion, proceed with delete
            val position = state.permissions.indexOfFirst { entity -> entity.id == permission.id }
            state.delete(permission, position)
        }
    }
}
