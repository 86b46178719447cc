/*
 * Shows cleanup-failure state from a shared TaskState as a modal dialog. The container collects
 * two state flows and picks what to render. When failures exist, it shows the failure dialog,
 * which gets plain values and callbacks bound to TaskState methods. When there are no failures but
 * deletion is busy, it shows a progress dialog instead. In the failure dialog, busy disables both
 * buttons and ignores dismissal, and a private helper maps raw reason codes to display strings.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import com.teldalor.ui.state.main.TaskState

import org.koin.compose.koinInject

import strings.AppStrings

@Composable
fun TaskCleanupFailureDialogContainer() {
    val taskState = koinInject<TaskState>()
    val failures by taskState.cleanupFailures.collectAsState()
    val deletionBusy by taskState.deletionBusy.collectAsState()
    // Branch order gives failures priority over the busy spinner. When the failure list is empty
    // and deletion is not busy, neither branch matches and nothing is composed.
    when {
        failures.isNotEmpty() -> TaskCleanupFailureDialog(
            failures = failures,
            busy = deletionBusy,
            onDismiss = taskState::dismissTaskCleanupFailure,
            onRetry = taskState::retryTaskCleanup,
            onDeleteRecord = taskState::directlyDeleteFailedTaskRecords,
        )
        // The empty onDismissRequest and confirmButton leave the user no way to close this dialog.
        // It goes away only when deletionBusy turns false or failures arrive.
        deletionBusy -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(AppStrings.dialog_task_resources_cleaning_title_default) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(AppStrings.ui_task_cleanup_busy)
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                }
            },
        )
    }
}

@Composable
fun TaskCleanupFailureDialog(
    failures: List<TaskCleanupFailure>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onDeleteRecord: () -> Unit,
) {
    // The requester is remembered so it keeps the same instance across recompositions. The
    // LaunchedEffect keyed on it therefore requests focus once, when the dialog first enters
    // composition. This lets the focusable dialog receive Escape key events without a prior click.
    val keyboardFocus = remember { FocusRequester() }
    LaunchedEffect(keyboardFocus) { keyboardFocus.requestFocus() }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                if (!busy) onDismiss()
                true
            } else {
                false
            }
        }.focusRequester(keyboardFocus).focusable(),
        title = { Text(AppStrings.dialog_task_cleanup_failed_title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A single failure with a null path switches the summary to the generic unknown
                // message. For example, three failures that all have paths give the count template
                // formatted with "3".
                val summary = if (failures.any { it.path == null }) {
                    AppStrings.ui_task_cleanup_unknown
                } else {
                    AppStrings.ui_task_cleanup_count.format(failures.size.toString())
                }
                Text(summary)
                Text(AppStrings.ui_task_cleanup_notice)
                // While busy, a progress bar and message appear above the list. The buttons below
                // are disabled at the same time.
                if (busy) {
                    LinearProgressIndicator()
                    Text(AppStrings.ui_task_cleanup_busy)
                }
                // Wrapping the list lets the user select and copy task keys, paths and reasons.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    failures.forEach { failure ->
                        Column {
                            Text(
                                "#${failure.taskKey}",
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // Failures without a path show only their key and reason lines.
                            failure.path?.let { Text(it) }
                            Text(
                                cleanupFailureReason(failure.reason),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onRetry, enabled = !busy) { Text(AppStrings.ui_task_cleanup_retry) }
        },
        dismissButton = {
            TextButton(onDeleteRecord, enabled = !busy) {
                Text(AppStrings.ui_task_cleanup_skip)
            }
        },
    )
}

/**
 * Several codes share one message: both journal codes, and the three ownership or creation codes.
 * Any unlisted code, such as an empty string, falls through to the generic I/O message.
 */
private fun cleanupFailureReason(reason: String): String =
    when (reason) {
        "writer_not_stopped" -> AppStrings.ui_task_cleanup_stopping
        "journal_unreadable" -> AppStrings.ui_task_cleanup_journal
        "journal_version_unsupported" -> AppStrings.ui_task_cleanup_journal
        "ownership_unverified" -> AppStrings.ui_task_cleanup_ownership
        "creation_unconfirmed" -> AppStrings.ui_task_cleanup_ownership
        "record_remove_failed" -> AppStrings.ui_task_cleanup_record
        "archive_ownership_unverified" -> AppStrings.ui_task_cleanup_ownership
        else -> AppStrings.ui_task_cleanup_io
    }
