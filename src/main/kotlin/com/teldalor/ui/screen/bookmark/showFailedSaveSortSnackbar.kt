/*
 * Shows the fixed sort-save failure text through showLatestSnackbar on the given host.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

suspend fun showFailedSaveSortSnackbar(snackbarHostState: SnackbarHostState) {
    showLatestSnackbar(snackbarHostState, AppStrings.ui_failed_save_sort)
}
