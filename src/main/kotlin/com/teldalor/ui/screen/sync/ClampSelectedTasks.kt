/*
 * While selection mode is on, keeps the selection within the visible tasks, and leaves selection
 * mode when no task is visible.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun clampSelectedTasks(
    selectionMode: MutableState<Boolean>,
    selectedTaskIds: MutableState<Set<Long>>,
    visibleTaskIds: State<Set<Long>>
) {
    if (!selectionMode.value) return
    // Selected {1, 3} with visible {3, 4} leaves {3}.
    selectedTaskIds.value = selectedTaskIds.value.intersect(visibleTaskIds.value)
    if (visibleTaskIds.value.isEmpty()) {
        selectionMode.value = false
        selectedTaskIds.value = emptySet()
    }
}
