/*
 * A no-argument callback that opens the edit screen for the captured task.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

internal class OpenSyncEdit(
    private val navigator: AppNavigator,
    private val task: SyncTask,
    private val syncState: SyncState,
) : () -> Unit {
    override fun invoke() {
        // The second argument is true exactly when the current device does not own the task.
        navigator.push(SyncEditScreen(task.id, !syncState.isTaskOwnedByCurrentDevice(task)))
    }
}
