/*
 * Pushes the run preview screen with an extra true argument, unlike OpenSyncRunPreview, which
 * passes only the id.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncTask

internal class OpenSyncRunPreviewAlways(
    private val navigator: AppNavigator,
    private val task: SyncTask
) : () -> Unit {
    override fun invoke() {
        navigator.push(SyncRunPreviewScreen(task.id, true))
    }
}
