/*
 * Reloads the first page of preview rows for the current action filter and conflicts-only toggle.
 * Rows, error and append state are reset first, so results from an earlier load are not shown
 * while this one runs.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.toPageErrorState
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.syncPreviewPage
import java.util.concurrent.CancellationException

internal suspend fun loadSyncRunPreviewRows(
  token: String?,
  syncState: SyncState,
  count: Int,
  rows: MutableState<List<SyncPreviewItem>>,
  rowsLoading: MutableState<Boolean>,
  rowsError: MutableState<PageErrorState?>,
  append: MutableState<PageAppendState>,
  filter: MutableState<SyncPreviewAction?>,
  conflictsOnly: MutableState<Boolean>,
) {
  rows.value = emptyList()
  // A null token means there is no preview, so loading is never shown and the list stays empty.
  rowsLoading.value = token != null
  rowsError.value = null
  append.value = PageAppendState.Idle
  if (token == null) {
    return
  }
  try {
    val page = syncState.syncPreviewPage(
      token,
      action = filter.value,
      conflictsOnly = conflictsOnly.value,
    )
    // For example, with count 50, a first page of 50 rows sets End, while 20 rows leaves Idle.
    rows.value = page
    // Nothing more to append once the first page already covers the total count.
    append.value = if (rows.value.size >= count) PageAppendState.End else PageAppendState.Idle
  } catch (cause: CancellationException) {
    // Cancellation is rethrown so a superseded load stops instead of showing up as a page error.
    throw cause
  } catch (cause: Exception) {
    rowsError.value = cause.toPageErrorState()
  } finally {
    // Clears loading on success, on failure and on cancellation alike.
    rowsLoading.value = false
  }
}
