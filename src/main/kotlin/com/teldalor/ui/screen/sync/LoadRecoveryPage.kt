/*
 * Fetches a page of pending recovery rows for the screen's task by offset and limit.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncRunDetailRow
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.pendingRecoveryPage

internal suspend fun SyncRunDetailScreen.loadRecoveryPage(
    syncState: SyncState,
    offset: Long,
    limit: Int,
): List<SyncRunDetailRow> = syncState.pendingRecoveryPage(taskId, offset, limit)
