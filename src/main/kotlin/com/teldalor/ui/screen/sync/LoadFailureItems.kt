/*
 * Loads the failed items for the run held in failureRecord, and drives loadingFailures,
 * failureLoadError and failureItems so the UI shows loading, an error message or the list.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncFailureItem
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import java.util.concurrent.CancellationException
import strings.AppStrings

internal suspend fun SyncRunDetailScreen.loadFailureItems(
    syncState: SyncState,
    failureRecord: MutableState<SyncRunRecord?>,
    loadingFailures: MutableState<Boolean>,
    failureLoadError: MutableState<String?>,
    failureItems: MutableState<List<SyncFailureItem>?>,
) {
    // With no selected record there is nothing to load, and every state is left untouched.
    val record = failureRecord.value ?: return
    loadingFailures.value = true
    failureLoadError.value = null
    try {
        val items = syncState.failedItemsFor(taskId, record.runId)
        loadingFailures.value = false
        failureItems.value = items
    } catch (e: CancellationException) {
        // The loading flag is cleared before rethrowing, so a cancelled load does not leave the
        // view stuck loading.
        loadingFailures.value = false
        throw e
    } catch (e: Throwable) {
        val message: String = e.message ?: AppStrings.ui_operation_failed
        failureLoadError.value = message
        loadingFailures.value = false
        failureItems.value = null
    }
}
