/*
 * A suspending helper that shows the fixed task-copied message through showLatestSnackbar.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun showTaskCopiedSnackbar(snackbarHostState: SnackbarHostState) =
    showLatestSnackbar(snackbarHostState, AppStrings.ui_task_copied)
