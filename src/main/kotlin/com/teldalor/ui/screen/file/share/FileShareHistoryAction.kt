/*
 * Click callback for one share-history entry: invoking it launches processShareHistory on the
 * Default dispatcher in the supplied scope. The entry, the history store, the snackbar host, and
 * the filter and list states are captured at construction and passed through unchanged. Because
 * the MutableState holders themselves are passed, processShareHistory sees their values at run
 * time, not at construction.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.state.file.FileShareStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FileShareHistoryAction(
        private val scope: CoroutineScope,
        private val snackbarHostState: SnackbarHostState,
        private val historyStore: ShareHistoryStore,
        private val history: FileShareHistory,
        private val showOutgoingOnly: MutableState<Boolean>,
        private val showIncomingOnly: MutableState<Boolean>,
        private val statusFilter: MutableState<FileShareStatus?>,
        private val histories: MutableState<List<FileShareHistory>>,
    ) : () -> Unit {
        override fun invoke() {
            // invoke returns immediately, and several clicks start independent coroutines that may
            // touch the same states concurrently.
            scope.launch(Dispatchers.Default) {
                processShareHistory(
                    snackbarHostState = snackbarHostState,
                    historyStore = historyStore,
                    history = history,
                    showOutgoingOnly = showOutgoingOnly,
                    showIncomingOnly = showIncomingOnly,
                    statusFilter = statusFilter,
                    histories = histories,
                )
            }
        }
    }
