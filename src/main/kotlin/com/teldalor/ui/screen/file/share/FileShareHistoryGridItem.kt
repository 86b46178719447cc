/*
 * Renders one share-history entry in a lazy grid, chosen from `items` by index, and gives it
 * retry, detail and delete callbacks. The constructor holds the screen's shared mutable state: the
 * direction and status filters, the history list, the selected entry and the detail-dialog flag.
 * The retry and delete actions both receive the filter states and the history list, while the
 * detail action gets only the selection and the dialog flag.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.components.fileshare.FileShareHistoryListItem
import com.teldalor.ui.state.file.FileShareStatus
import kotlinx.coroutines.CoroutineScope

// 分享历史网格中按下标渲染的单个条目
class FileShareHistoryGridItem
(
    private val items: List<FileShareHistory>,
    private val coroutineScope: CoroutineScope,
    private val historyStore: ShareHistoryStore,
    private val snackbarHostState: SnackbarHostState,
    private val showOutgoingOnlyState: MutableState<Boolean>,
    private val showIncomingOnlyState: MutableState<Boolean>,
    private val statusFilterState: MutableState<FileShareStatus?>,
    private val historiesState: MutableState<List<FileShareHistory>>,
    private val selectedHistoryState: MutableState<FileShareHistory?>,
    private val showDetailDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int)
    {
        // `index` must lie in 0 until `items.size`, or this throws IndexOutOfBoundsException.
        val history = items[index]
        FileShareHistoryListItem(
            item = history,
            onRetry = remember(coroutineScope, historyStore, history) {
                FileShareHistoryAction(
                    scope = coroutineScope,
                    snackbarHostState = snackbarHostState,
                    historyStore = historyStore,
                    history = history,
                    showOutgoingOnly = showOutgoingOnlyState,
                    showIncomingOnly = showIncomingOnlyState,
                    statusFilter = statusFilterState,
                    histories = historiesState
                )
            },
            onShowDetail = remember(history) {
                ShowHistoryDetailAction(
                    history = history,
                    selectedHistory = selectedHistoryState,
                    showDetailDialog = showDetailDialogState
                )
            },
            onDelete = remember(coroutineScope, historyStore, history) {
                // Arguments are passed by position, in the same order as the named arguments given
                // to the retry action.
                DeleteHistoryAction(
                    coroutineScope, snackbarHostState, historyStore, history,
                    showOutgoingOnlyState, showIncomingOnlyState, statusFilterState, historiesState
                )
            }
        )
    }
}
