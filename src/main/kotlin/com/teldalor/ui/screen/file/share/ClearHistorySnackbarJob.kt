/*
 * Asks for confirmation with a short snackbar and only empties the share history when its action
 * is tapped. It clears the store first and then replaces the histories state with an empty list. A
 * dismissal leaves both untouched. Because invoke suspends, the caller must run it in a coroutine,
 * which stays suspended until the snackbar resolves.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal class ClearHistorySnackbarJob(private val snackbarHostState: SnackbarHostState, private val historyStore: ShareHistoryStore, private val histories: MutableState<List<FileShareHistory>>) {
    suspend operator fun invoke() {
        when (showLatestSnackbar(snackbarHostState, AppStrings.ui_you_sure_you_want_clear_all_history, AppStrings.ui_clear, duration = SnackbarDuration.Short)) {
            SnackbarResult.Dismissed -> Unit
            SnackbarResult.ActionPerformed -> {
                historyStore.clear()
                FileShareHistoryScreen.setHistories(histories, emptyList())
            }
        }
    }
}
