/*
 * Takes a storage target key from the UI and routes it through SyncRunDetailScreen.requestRetry. A
 * RetryStorageKeyAction for that key is the callback to run on confirmation.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class RetryStorageKeyHandler(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val conditionConfirmationState: MutableState<SyncConditionConfirmation?>,
) : (Long) -> Unit {

    override fun invoke(
        key: Long,
    ) {
        // Unlike RetrySourceKeyHandler, no source key is captured, so the retry covers the whole
        // target. The task and record are fixed when the handler is built.
        SyncRunDetailScreen.requestRetry(
            syncState = syncState,
            conditionConfirmationState = conditionConfirmationState,
            task = task,
            onConfirmed = RetryStorageKeyAction(
                syncState = syncState,
                task = task,
                record = record,
                key = key,
            ),
        )
    }
}
