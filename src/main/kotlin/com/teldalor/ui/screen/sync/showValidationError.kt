/*
 * Picks one message for a failed sync-form validation and shows it in the snackbar.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.showLatestSnackbar
import strings.AppStrings

internal suspend fun showValidationError(
    snackbarHostState: SnackbarHostState,
    validationError: String?,
    scheduleInputError: String?,
    executionSettingsValid: Boolean,
    retentionText: MutableState<String>
) {
    val retentionValue = retentionText.value.toIntOrNull()
    val isRetentionValid = retentionValue in 1..365
    // The order is validationError, then scheduleInputError, then invalid execution settings.
    // Otherwise a retention within 1..365, such as 30, blames the delete threshold, while 0, 400
    // or non-numeric text blames retention.
    val errorMessage = validationError
        ?: scheduleInputError
        ?: if (executionSettingsValid.not()) AppStrings.sync_invalid_execution_settings else if (isRetentionValid) AppStrings.sync_invalid_delete_threshold else AppStrings.sync_invalid_retention
    snackbarHostState.showLatestSnackbar(errorMessage)
}
