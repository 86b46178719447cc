/*
 * Bounds one preview discard to five seconds; on expiry withTimeout throws instead of returning.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncState

import kotlinx.coroutines.withTimeout

internal suspend fun discardSyncPreviewWithTimeout(
    syncState: SyncState,
    token: String
): Boolean = withTimeout(5000L) {
    discardSyncPreviewOnce(syncState, token)
}
