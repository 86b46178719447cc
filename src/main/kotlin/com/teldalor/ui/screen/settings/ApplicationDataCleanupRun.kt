package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.cleanup.ApplicationDataCleanupCategory
import com.teldalor.cleanup.ApplicationDataCleanupState
import com.teldalor.crash.exitApp
import com.teldalor.ui.components.showLatestSnackbar
import strings.AppStrings

/** Runs the cleanup of the selected categories. On success the app exits ([exitApp]); on failure the
 * cleanup request is reset and a snackbar reports the error. */
private suspend fun runApplicationDataCleanup(
    cleanupState: ApplicationDataCleanupState,
    selectedCategories: Set<ApplicationDataCleanupCategory>,
    snackbarHostState: SnackbarHostState,
    cleanupRequested: MutableState<Boolean>,
) {
    // On success the app exits, so nothing after exitApp runs and the request flag is not reset on
    // that path.
    cleanupState.requestCleanup(selectedCategories)
        .onSuccess { exitApp() }
        .onFailure {
            // Reset before the snackbar call so the request can be retried without waiting for
            // that call to return.
            cleanupRequested.value = false
            snackbarHostState.showLatestSnackbar(AppStrings.developer_cleanup_application_data_failed)
        }
}
