/*
 * Shows a snackbar for each received string, inserted into the drop-copy template; showSnackbar
 * suspends, so each message waits for the previous one.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import strings.AppStrings

private class DropCopySnackbarCollector(
    private val dropSnackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        dropSnackbarHostState.showSnackbar(
            AppStrings.ui_drop_copy_received.format(value),
        )
    }
}
