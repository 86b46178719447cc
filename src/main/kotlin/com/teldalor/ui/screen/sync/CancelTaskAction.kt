/*
 * Turns cancelling the active run of a task into a no-argument callback keyed by its id.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class CancelTaskAction(
    private val syncState: SyncState,
    private val task: SyncTask,
) : () -> Unit {
    override fun invoke() {
        syncState.cancelActiveRun(task.id)
    }
}
