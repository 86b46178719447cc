/*
 * Appends the next page of sync preview rows to Compose state, fetching it by token, offset,
 * action filter and conflicts flag. After the suspending fetch, those request values are compared
 * with the live states. The page is applied only if the preview token, both filters and the loaded
 * row count are unchanged, so results that arrive late are dropped. The append status becomes End
 * or Idle on success, or Error on failure, but only for a request that still matches.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.syncPreviewPage
import java.util.concurrent.CancellationException

internal suspend fun loadMoreSyncPreview(
    state: SyncState,
    token: String,
    offset: Int,
    requestedFilter: SyncPreviewAction?,
    requestedConflicts: Boolean,
    count: Int,
    previewState: MutableState<SyncRunPreview?>,
    filterState: MutableState<SyncPreviewAction?>,
    conflictsOnlyState: MutableState<Boolean>,
    rowsState: MutableState<List<SyncPreviewItem>>,
    appendState: MutableState<PageAppendState>
) {
    try {
        val page = state.syncPreviewPage(
            token = token,
            offset = offset,
            action = requestedFilter,
            conflictsOnly = requestedConflicts
        )
        val currentPreview = previewState.value
        // Drop the page if the preview, filters or loaded rows changed while it was loading.
        if (currentPreview?.token == token && filterState.value == requestedFilter &&
            conflictsOnlyState.value == requestedConflicts && rowsState.value.size == offset
        ) {
            val combined = rowsState.value + page
            rowsState.value = combined
            // Example: with count 50 and offset 40, a 10-row page gives 50 rows, so End. An empty
            // page also ends paging.
            appendState.value = if (page.isEmpty() || combined.size >= count) {
                PageAppendState.End
            } else {
                PageAppendState.Idle
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error.
        throw error
    } catch (error: Exception) {
        val currentPreview = previewState.value
        if (currentPreview?.token == token && filterState.value == requestedFilter &&
            conflictsOnlyState.value == requestedConflicts
        ) {
            appendState.value = PageAppendState.Error(error.message)
        }
    }
}
