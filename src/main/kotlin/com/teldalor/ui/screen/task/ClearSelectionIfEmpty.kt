/*
 * Ends selection mode when the filtered task list becomes empty.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.Task

    suspend fun clearSelectionIfEmpty(
        filteredTasks: List<Task>,
        selectionMode: MutableState<Boolean>,
        selectedTasks: MutableState<Set<Long>>,
    ) {
        // Both are reset together so no stale keys survive a later selection.
        if (selectionMode.value && filteredTasks.isEmpty()) {
            selectionMode.value = false
            selectedTasks.value = emptySet()
        }
    }
