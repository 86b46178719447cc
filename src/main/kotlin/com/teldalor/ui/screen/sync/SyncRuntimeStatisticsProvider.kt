/*
 * Builds runtime statistics for one sync task on demand from its active operation tasks, gathering
 * transfer wait reasons only from the operations whose status is still loading.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.data.StatusEnum
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.TaskState

internal class SyncRuntimeStatisticsProvider(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val taskState: TaskState,
) : () -> SyncRuntimeStatistics {
    override fun invoke(): SyncRuntimeStatistics {
        val operationTasks = syncState.activeOperationTasks(task.id)
        val transferWaitReasons =
            operationTasks.filter { it.status == StatusEnum.LOADING }
                .flatMapTo(linkedSetOf()) { item ->
                    taskState.transferWaitReasons(item.key)
                }

        return syncRuntimeStatistics(
            tasks = operationTasks,
            waiting = transferWaitReasons,
        )
    }
}
