/*
 * Renders the leftover files a task has left behind, either as a modal notice that offers cleanup
 * or keep, or as an inline list. Both views share one header and one per-file row, so the title,
 * count and unknown-state wording stay identical between them. taskCleanupDialogKind decides which
 * cleanup dialog state applies from three flags.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.formatFileSize
import com.teldalor.ui.state.main.TaskResidualFile
import com.teldalor.ui.state.main.TaskResidualSummary
import strings.AppStrings

/**
 * Flags are checked in fixed priority: failures, then busy, then residual notice. For example
 * hasFailures=true with busy=true yields Failure, and all three false yields None.
 */
internal fun taskCleanupDialogKind(
    hasFailures: Boolean,
    busy: Boolean,
    hasResidualNotice: Boolean
): TaskCleanupDialogKind =
    when {
        hasFailures -> TaskCleanupDialogKind.Failure
        busy -> TaskCleanupDialogKind.Busy
        hasResidualNotice -> TaskCleanupDialogKind.Residual
        else -> TaskCleanupDialogKind.None
    }

@Composable
fun TaskResidualNoticeDialog(
    summary: TaskResidualSummary,
    onKeep: () -> Unit,
    onCleanup: () -> Unit,
    modifier: Modifier = Modifier,
    canContinueTask: Boolean = false,
) {
    // Dismissing the dialog from outside or by back calls onKeep, so dismissal has the same effect
    // as pressing Keep.
    AlertDialog(
        onDismissRequest = onKeep,
        modifier = modifier,
        title = { Text(AppStrings.ui_task_residual_title) },
        text = {
            SelectionContainer {
                // The 400dp height cap makes long file lists scroll inside the dialog, and the
                // surrounding SelectionContainer lets the user select and copy the paths.
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .testTag("task_residual_notice_content"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Fixed string keys identify the text blocks, so they stay distinct from file
                    // rows when the list changes.
                    item(key = "notice") {
                        Text(
                            text = when {
                                // The combined case must come first, because either single-flag
                                // branch would otherwise match and hide the recovered-and-unknown
                                // wording.
                                summary.recovered && summary.unknown ->
                                    AppStrings.ui_task_residual_recovered_unknown
                                summary.recovered -> AppStrings.ui_task_residual_recovered
                                summary.unknown -> AppStrings.ui_task_residual_notice_unknown
                                else -> AppStrings.ui_task_residual_notice
                            },
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                        )
                    }
                    item(key = "summary") {
                        TaskResidualHeader(summary)
                    }
                    // The "path:" prefix keeps file keys from clashing with the fixed keys. A file
                    // whose path is "notice" becomes "path:notice". Paths must be unique within
                    // summary.files, because LazyColumn rejects duplicate keys.
                    items(summary.files, key = { "path:${it.path}" }) { file ->
                        TaskResidualFileRow(file)
                    }
                    item(key = "guidance") {
                        // canContinueTask defaults to false, so callers that omit it get the keep
                        // wording.
                        Text(
                            text = if (canContinueTask) AppStrings.ui_task_residual_continue_notice
                            else AppStrings.ui_task_residual_keep_notice,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    item(key = "cleanup-guidance") {
                        Text(
                            text = AppStrings.ui_task_residual_guidance,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Cleanup is placed above Keep in an end-aligned column. Both buttons only forward
                // to the caller's callbacks.
                TextButton(onClick = onCleanup) {
                    Text(AppStrings.ui_task_residual_cleanup)
                }
                TextButton(onClick = onKeep) {
                    Text(AppStrings.ui_task_residual_keep)
                }
            }
        }
    )
}

/**
 * This is the inline variant without dialog chrome. The header sits outside the scrolling list, so
 * it stays visible while up to 240dp of paths scroll.
 */
@Composable
fun TaskResidualFiles(
    summary: TaskResidualSummary,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TaskResidualHeader(summary)
        SelectionContainer {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .testTag("task_residual_paths"),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Raw paths work as keys here because no fixed-key items share this list, but they
                // still need to be unique.
                items(summary.files, key = { it.path }) { file ->
                    TaskResidualFileRow(file)
                }
            }
        }
    }
}

@Composable
private fun TaskResidualHeader(
    summary: TaskResidualSummary,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The heading semantics mark this title for accessibility navigation. Its wording switches
        // when the residual state is unknown.
        Text(
            if (summary.unknown) AppStrings.ui_task_residual_section_unknown
            else AppStrings.ui_task_residual_section,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall
        )
        // The count line is omitted for an empty list. Three files format the count string with
        // "3".
        if (summary.files.isNotEmpty()) {
            Text(
                AppStrings.ui_task_residual_count.format(summary.files.size.toString())
            )
        }
        if (summary.unknown) {
            Text(
                text = AppStrings.ui_task_residual_unknown,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun TaskResidualFileRow(
    file: TaskResidualFile,
    modifier: Modifier = Modifier
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            file.path,
            style = MaterialTheme.typography.bodyMedium
        )
        // A null size shows the unknown-size text instead of a formatted value, so formatFileSize
        // only runs for known byte counts.
        Text(
            text = file.sizeBytes?.formatFileSize()
                ?: AppStrings.ui_task_residual_size_unknown,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
