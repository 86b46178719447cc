/*
 * Forwards a storage group control chosen in the UI to SyncState for the one task this handler was
 * built with.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.StorageGroupControl
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class ControlStorageRunHandler(
    private val syncState: SyncState,
    private val task: SyncTask,
) : (StorageGroupControl) -> Unit {

    override fun invoke(
        control: StorageGroupControl,
    ) {

        // Only the task id goes to SyncState, not the whole task.
        syncState.controlStorageRun(
            taskId = task.id,
            control = control,
        )
    }
}
