/*
 * Shows the task cleanup dialogs, driven by the flows and actions of an injected TaskState. The
 * container reads the failures, the busy flag and the residual notices, and lets
 * taskCleanupDialogKind pick one dialog or none. It then wires each button back to a TaskState
 * method. The failure dialog lists each failed cleanup with its task key, optional path and a
 * translated reason, and it blocks dismissal and both buttons while deletion is busy.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.main.TaskCleanupFailure
import com.teldalor.ui.state.main.TaskResidualSummary
import com.teldalor.ui.state.main.TaskState
import org.koin.compose.koinInject
import strings.AppStrings

@Composable
internal fun TaskCleanupFailureDialogContainer() {
    val tasks = koinInject<TaskState>()
    val failures by tasks.cleanupFailures.collectAsState()
    val busy by tasks.deletionBusy.collectAsState()
    val residuals by tasks.residuals.collectAsState()
    val noticeKeys by tasks.residualNoticeKeys.collectAsState()
    // Takes the summary for the first notice key that has an entry in residuals and skips keys
    // without one. For example, with notice keys [a, b] and only b in the map, b's summary is
    // shown; if no key matches, the result is null.
    val residual = noticeKeys.firstNotNullOfOrNull(residuals::get)
    // Only three booleans decide the kind, so each branch below reads the collected values again
    // itself.
    when (taskCleanupDialogKind(failures.isNotEmpty(), busy, residual != null)) {
        TaskCleanupDialogKind.Failure ->
            TaskCleanupFailureDialog(
                failures = failures,
                busy = busy,
                onDismiss = tasks::dismissTaskCleanupFailure,
                onRetry = tasks::retryTaskCleanup,
                onDeleteRecord = tasks::directlyDeleteFailedTaskRecords,
            )

        // With an empty dismiss handler and no buttons, the user cannot close this dialog; it
        // leaves only when the collected state changes the kind.
        TaskCleanupDialogKind.Busy ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text(AppStrings.ui_task_cleanup_busy) },
                text = { LinearProgressIndicator() },
            )

        TaskCleanupDialogKind.Residual ->
            residual?.let {
                val task = tasks.tasks.firstOrNull { task -> task.key == it.taskKey }
                // A task key missing from the task list gives false, so the notice then offers no
                // continue option.
                val canContinue = task?.let(tasks::canContinueTask) ?: false
                TaskResidualNoticeDialog(
                    summary = it,
                    onKeep = { tasks.dismissResidualNotice(it.taskKey) },
                    onCleanup = { tasks.requestDeleteTasks(listOf(it.taskKey)) },
                    canContinueTask = canContinue,
                )
            }

        TaskCleanupDialogKind.None -> Unit
    }
}

@Composable
internal fun TaskCleanupFailureDialog(
    failures: List<TaskCleanupFailure>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onDeleteRecord: () -> Unit,
) {
    // The dialog takes focus once on entry so that its key handler receives Escape without a prior
    // click.
    val requester = remember { FocusRequester() }
    LaunchedEffect(requester) { requester.requestFocus() }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        modifier = Modifier
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                    // Escape acts on key release and is consumed even while busy, so it never
                    // reaches other handlers while a deletion runs.
                    if (!busy) onDismiss()
                    true
                } else {
                    // Every other key passes through unhandled.
                    false
                }
            }
            .focusRequester(requester)
            .focusable(),
        title = { Text(AppStrings.ui_task_cleanup_failure) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One failure with a null path replaces the count message with the unknown message
                // for the whole list.
                if (failures.any { failure -> failure.path == null }) {
                    Text(AppStrings.ui_task_cleanup_unknown)
                } else {
                    // The size is formatted into the text as a string, so three failures insert
                    // "3".
                    Text(AppStrings.ui_task_cleanup_count.format(failures.size.toString()))
                }
                Text(AppStrings.ui_task_cleanup_notice)
                if (busy) {
                    LinearProgressIndicator()
                    Text(AppStrings.ui_task_cleanup_busy)
                }
                // Lets the user select and copy the keys, paths and reasons listed below.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        failures.forEach { failure ->
                            Column {
                                Text("#${failure.taskKey}", style = MaterialTheme.typography.labelMedium)
                                // A failure without a path shows only its key and reason.
                                failure.path?.let { Text(it) }
                                Text(cleanupFailureReason(failure.reason), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onRetry, enabled = !busy) { Text(AppStrings.ui_task_cleanup_retry) }
        },
        dismissButton = {
            TextButton(onClick = onDeleteRecord, enabled = !busy) {
                Text(AppStrings.ui_task_cleanup_delete_record)
            }
        },
    )
}

/**
 * Maps a cleanup reason code to its localized message, and several codes share one message. Any
 * code not listed here, including new ones, falls to the generic I/O message.
 */
private fun cleanupFailureReason(reason: String): String =
    when (reason) {
        "writer_not_stopped" -> AppStrings.ui_task_cleanup_stopping
        "record_remove_failed" -> AppStrings.ui_task_cleanup_record
        "journal_version_unsupported", "journal_unreadable" -> AppStrings.ui_task_cleanup_journal
        "archive_ownership_unverified", "ownership_unverified", "creation_unconfirmed" ->
            AppStrings.ui_task_cleanup_ownership

        else -> AppStrings.ui_task_cleanup_io
    }
