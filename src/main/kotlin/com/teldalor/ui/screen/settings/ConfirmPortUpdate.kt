/*
 * Saves a new file sharing port, then asks through a snackbar whether to close the application,
 * and exits if the user taps Close.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.teldalor.crash.exitApp
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.settings.SettingsState
import strings.AppStrings

suspend fun confirmPortUpdate(
    settingsState: SettingsState,
    port: Int?,
    snackbarHostState: SnackbarHostState
) {
    // The port is saved before the snackbar appears, so it stays saved even when the user
    // dismisses it; a null port is passed on as is.
    settingsState.setFileSharePort(port)
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_port_has_been_updated_do_you_want_close_application,
        actionLabel = AppStrings.ui_close,
        withDismissAction = true,
        duration = SnackbarDuration.Long
    )
    if (result == SnackbarResult.ActionPerformed) {
        exitApp()
    }
}
