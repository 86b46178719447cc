/*
 * Called with the ignore flag after confirmation, it sends one target key of a run to
 * retryStorageTargets.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

/**
 * 启动已确认的单目标重做，不限定源。
 */
internal class RetryStorageKeyAction(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val key: Long,
) : (Boolean) -> Unit {
    override fun invoke(ignore: Boolean) {
        // The empty source map is what sets this apart from RetrySourceKeyAction, which maps the
        // key to one source key.
        syncState.retryStorageTargets(
            taskId = task.id,
            runId = record.runId,
            storageTargetKeys = setOf(key),
            sourceKeysByTargetKey = emptyMap(),
            ignorePathFilters = ignore,
        )
    }
}
