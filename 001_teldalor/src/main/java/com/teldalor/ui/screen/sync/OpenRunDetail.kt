/*
 * A callable that, when invoked, pushes the run-detail screen for the captured task's id onto the
 * navigator.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncTask

internal class OpenRunDetail(private val navigator: AppNavigator, private val task: SyncTask) : () -> Unit {
    override fun invoke() {
        navigator.push(route = SyncRunDetailScreen(taskId = task.id))
    }
}
