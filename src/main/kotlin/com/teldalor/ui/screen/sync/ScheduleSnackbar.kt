/*
 * Shows the scheduled-execution enabled message or the closed message, chosen by nextEnabled. It
 * suspends, so it must run inside a coroutine.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun showScheduleSnackbar(
    snackbarHostState: SnackbarHostState,
    nextEnabled: Boolean
) = showLatestSnackbar(
    snackbarHostState,
    if (nextEnabled) AppStrings.ui_scheduled_execution_enabled else AppStrings.ui_scheduled_execution_closed
)
