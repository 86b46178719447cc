/*
 * Retries one storage target of a run, limited to a single source key, once the user has
 * confirmed. The Boolean argument chooses whether path filters are ignored.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class RetrySourceKeyAction(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val key: Long,
    private val sourceKey: String,
) : (Boolean) -> Unit {

    override fun invoke(
        ignore: Boolean,
    ) {
        // The target set and the source map use the same key. For example, key 7 with source "a"
        // gives targets {7} and map {7: {"a"}}.
        syncState.retryStorageTargets(
            taskId = task.id,
            runId = record.runId,
            storageTargetKeys = setOf(key),
            sourceKeysByTargetKey = mapOf(
                key to setOf(sourceKey),
            ),
            ignorePathFilters = ignore,
        )
    }
}
