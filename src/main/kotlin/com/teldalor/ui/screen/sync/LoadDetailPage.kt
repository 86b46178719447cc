/*
 * Fetches one page of rows for a captured run record, filtered by the kind selected in detailKind.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunDetailRow
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.runDetailPage

internal suspend fun loadDetailPage(
    syncState: SyncState,
    captured: SyncRunRecord,
    detailKind: MutableState<SyncRunItemKind?>,
    offset: Long,
    limit: Int,
): List<SyncRunDetailRow> {
    // The kind is read once per call, so the page matches the selection at load time, and a null
    // kind is passed unchanged.
    val kind = detailKind.value
    return syncState.runDetailPage(captured, offset, limit, kind)
}
