/*
 * Runs a single discard of a preview token through SyncState, returning its Boolean result.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.discardSyncPreview

internal suspend fun discardSyncPreviewOnce(
    syncState: SyncState,
    token: String
): Boolean {
    return syncState.discardSyncPreview(token)
}
