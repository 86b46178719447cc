/*
 * A no-argument callback that pushes the run detail screen for the captured task's id.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncTask

internal class OpenSyncRunDetail(
    private val navigator: AppNavigator,
    private val task: SyncTask
) : () -> Unit {
    override fun invoke() {
        navigator.push(SyncRunDetailScreen(task.id))
    }
}
