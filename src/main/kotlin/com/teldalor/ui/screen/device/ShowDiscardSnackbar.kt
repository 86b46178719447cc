/*
 * Warns with a short snackbar that the data is not saved, and leaves the screen only when the user
 * takes the abandon action.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import strings.AppStrings

internal suspend fun showDiscardSnackbar(
    snackbarHostState: SnackbarHostState,
    navigator: AppNavigator,
) {
    when (
        snackbarHostState.showLatestSnackbar(
            message = AppStrings.ui_data_not_saved,
            actionLabel = AppStrings.ui_abandon,
            withDismissAction = true,
            duration = SnackbarDuration.Short,
        )
    ) {
        // Dismissing the snackbar keeps the user on the screen with the unsaved data still in
        // place.
        SnackbarResult.Dismissed -> Unit
        SnackbarResult.ActionPerformed -> {
            navigator.pop()
        }
    }
}
