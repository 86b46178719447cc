package com.teldalor.ui.components.dialog

import com.teldalor.ui.state.main.Task

/**
 * What the task dialog shows: the newest [task], whether it can be continued, its failures (count
 * and the first as path and text) and the newest queue output lines.
 */
data class TaskInfoDialogUiState(
    val task: Task,
    val canContinueTask: Boolean,
    val failureCount: Int,
    val failureSummary: Pair<String, String>?,
    val queueResults: List<Pair<String, String>>,
)
