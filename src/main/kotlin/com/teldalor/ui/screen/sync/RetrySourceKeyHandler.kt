/*
 * Takes a storage target key and a source key from the UI and does not retry them directly. It
 * routes them through SyncRunDetailScreen.requestRetry with the shared condition confirmation
 * state, passing a RetrySourceKeyAction that captures both keys.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class RetrySourceKeyHandler(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val conditionConfirmationState: MutableState<SyncConditionConfirmation?>,
) : (Long, String) -> Unit {

    override fun invoke(
        key: Long,
        sourceKey: String,
    ) {
        // A new action is built on each call, so every retry carries the key and sourceKey of that
        // call. requestRetry receives it as onConfirmed, together with the ignore flag it later
        // gets.
        SyncRunDetailScreen.requestRetry(
            syncState = syncState,
            conditionConfirmationState = conditionConfirmationState,
            task = task,
            onConfirmed = RetrySourceKeyAction(
                syncState = syncState,
                task = task,
                record = record,
                key = key,
                sourceKey = sourceKey,
            ),
        )
    }
}
