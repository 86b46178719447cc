/*
 * Click callback that confirms and deletes one share history record. Invoking it launches a
 * coroutine on the given scope and shows a short snackbar. If the snackbar's action is tapped, it
 * removes the record by id from the store and then rebuilds the shown list through
 * reloadHistories, using the current outgoing, incoming and status filter states. A dismissal ends
 * the coroutine with no change.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileShareStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import strings.AppStrings

internal class DeleteHistoryAction(private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState, private val historyStore: ShareHistoryStore, private val history: FileShareHistory, private val showOutgoingOnly: MutableState<Boolean>, private val showIncomingOnly: MutableState<Boolean>, private val statusFilter: MutableState<FileShareStatus?>, private val histories: MutableState<List<FileShareHistory>>) : () -> Unit {
    override fun invoke() {
        // Runs on Dispatchers.Default, so the store delete and the reload stay off the main
        // thread, and invoke itself returns at once.
        scope.launch(Dispatchers.Default) {
            when (showLatestSnackbar(snackbarHostState, AppStrings.ui_you_sure_delete_this_record, AppStrings.ui_delete, duration = SnackbarDuration.Short)) {
                SnackbarResult.Dismissed -> return@launch
                SnackbarResult.ActionPerformed -> {
                    historyStore.delete(history.id)
                    // Reloads from the store instead of dropping the item locally, so the list
                    // keeps obeying the active filters.
                    FileShareHistoryScreen.setHistories(
                        histories,
                        FileShareHistoryScreen.reloadHistories(
                            showOutgoingOnly, showIncomingOnly, historyStore, statusFilter
                        )
                    )
                }
            }
        }
    }
}
