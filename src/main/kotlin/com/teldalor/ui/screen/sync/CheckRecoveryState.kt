/*
 * Decides whether this screen's task offers recovery: a non-owning device has its open detail,
 * recovery and failure views cleared and gets false, while the owner gets true when a pending
 * recovery row exists.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.pendingRecoveryPage
import java.util.concurrent.CancellationException

internal suspend fun SyncRunDetailScreen.checkRecoveryState(
    ownedByCurrentDevice: Boolean,
    syncState: SyncState,
    detailRecord: MutableState<SyncRunRecord?>,
    showRecovery: MutableState<Boolean>,
    failureRecord: MutableState<SyncRunRecord?>,
    hasRecovery: MutableState<Boolean>,
) {
    if (!ownedByCurrentDevice) {
        detailRecord.value = null
        showRecovery.value = false
        failureRecord.value = null
    }

    val hasRecoveryValue =
        try {
            // One row is enough to prove that recovery exists, and the short-circuit skips the
            // lookup for non-owners.
            ownedByCurrentDevice && syncState.pendingRecoveryPage(taskId, limit = 1).isNotEmpty()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not turned into the fallback below.
            throw e
        } catch (e: Exception) {
            // A failed lookup keeps recovery available to the owning device.
            ownedByCurrentDevice
        }
    hasRecovery.value = hasRecoveryValue
}
