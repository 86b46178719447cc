/*
 * A callable that flips one task's membership in the selected id set, adding its id if absent and
 * removing it if present.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncTask

internal class ToggleTaskSelection(private val task: SyncTask, private val selectedTaskIds: MutableState<Set<Long>>) : () -> Unit {
    override fun invoke() {
        selectedTaskIds.value = selectedTaskIds.value.let {
            if (task.id in it) it - task.id else it + task.id
        }
    }
}
