/*
 * Pushes the run detail screen for one sync task, built from its id, onto the navigator.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncTask

private class OpenRunDetailAction(
    private val navigator: AppNavigator,
    private val task: SyncTask
) : () -> Unit {
    override fun invoke() {
        navigator.push(SyncRunDetailScreen(task.id))
    }
}
