/*
 * Pushes the run detail screen for the task's id, with the same body as OpenSyncRunDetail.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncTask

internal class OpenSyncRunDetailAgain(
    private val navigator: AppNavigator,
    private val task: SyncTask
) : () -> Unit {
    override fun invoke() {
        navigator.push(SyncRunDetailScreen(task.id))
    }
}
