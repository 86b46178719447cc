/*
 * Shows a restart warning in a snackbar when file sharing is switched on or off, and stores the
 * new value only if the user taps the OK action.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.settings.SettingsState
import strings.AppStrings

suspend fun confirmFileShareToggle(
    snackbarHostState: SnackbarHostState,
    enabled: Boolean,
    settingsState: SettingsState
) {
    val message = if (enabled) {
        AppStrings.ui_after_enabling_file_sharing_you_need_restart_application_take
    } else {
        AppStrings.ui_after_turning_off_file_sharing_you_need_restart_application
    }
    val result = snackbarHostState.showLatestSnackbar(
        message = message,
        actionLabel = AppStrings.ui_ok,
        withDismissAction = true,
        duration = SnackbarDuration.Long
    )
    // Dismissing the snackbar or letting it time out skips the store, so the file sharing setting
    // keeps its previous value.
    if (result == SnackbarResult.ActionPerformed) {
        settingsState.setFileShareEnabled(enabled)
    }
}
