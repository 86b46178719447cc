package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

/** The chosen ignore-file names as one saveable string, one name a line. */
internal fun encodeIgnoreFileSelection(names: List<String>): String = names.joinToString("\n")

/** The names of [encodeIgnoreFileSelection]; blank lines are dropped. */
internal fun decodeIgnoreFileSelection(value: String): List<String> = value.lines().filter { it.isNotBlank() }

/** The chosen names that the source still offers, in the chosen order. */
internal fun retainAvailableIgnoreFileSelection(selected: List<String>, available: List<String>): List<String> =
    selected.filter { it in available }

/** Whether the source endpoint or path differs from the one seen before. */
internal fun syncSourceChanged(
    previousType: SyncEndpointType?,
    previousRef: String,
    previousPath: String,
    type: SyncEndpointType,
    ref: String,
    path: String,
): Boolean = previousType != type || previousRef != ref || previousPath != path

/** Retries 0 or more, a timeout of 0 or more seconds (0: none) and a parallelism of at least 1. */
internal fun validSyncExecutionSettings(retry: String, timeout: String, parallelism: String): Boolean =
    (retry.toIntOrNull() ?: -1) >= 0 && (timeout.toIntOrNull() ?: -1) >= 0 && (parallelism.toIntOrNull() ?: 0) >= 1

/** The retry, timeout and parallelism fields of the edit grid, each holding raw text. */
internal fun LazyGridScope.syncExecutionSettings(
    retry: String,
    timeout: String,
    parallelism: String,
    onRetry: (String) -> Unit,
    onTimeout: (String) -> Unit,
    onParallelism: (String) -> Unit,
) {
    listOf(
        Triple(AppStrings.sync_retry_count, retry, onRetry),
        Triple(AppStrings.sync_timeout_seconds, timeout, onTimeout),
        Triple(AppStrings.sync_parallelism, parallelism, onParallelism),
    ).forEach { (label, value, onChange) ->
        item(key = label) {
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                label = { Text(label) },
                isError = value.toIntOrNull() == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** A path typed by hand, with a button that opens the folder picker. */
@Composable
internal fun SyncPathTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(onClick = onConfirm) { Text(confirmText) }
    }
}

/** A heading over one group of the edit form. */
@Composable
internal fun SyncEditSectionHeader(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** Tells that the task belongs to another device and saving takes it over. */
@Composable
internal fun TakeOwnershipNotice() {
    Text(AppStrings.ui_sync_other_agent_notice, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The task name; it shows the name error of the form's validation. */
@Composable
internal fun TaskNameField(name: MutableState<String>, validationError: String?) {
    val nameError = validationError == AppStrings.error_sync_name_required
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text(AppStrings.ui_name) },
        isError = nameError,
        supportingText = if (nameError) ({ Text(validationError.orEmpty()) }) else null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("sync-name"),
    )
}

/** Shown when no device or network can be the source. */
@Composable
internal fun NoSourceOptionsHint() {
    Text(AppStrings.sync_no_source_options, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Shown when no device or network can be the target. */
@Composable
internal fun NoTargetOptionsHint() {
    Text(AppStrings.sync_no_target_options, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The include rules, one a line. */
@Composable
internal fun IncludeFilterField(includeRaw: MutableState<String>) {
    OutlinedTextField(
        value = includeRaw.value,
        onValueChange = { includeRaw.value = it },
        label = { Text(AppStrings.sync_include_rules) },
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The exclude rules, one a line. */
@Composable
internal fun ExcludeFilterField(filterRaw: MutableState<String>) {
    OutlinedTextField(
        value = filterRaw.value,
        onValueChange = { filterRaw.value = it },
        label = { Text(AppStrings.sync_exclude_rules) },
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The ignore-file switch, the chosen names, and the button that opens the chooser when the source
 * offers ignore files.
 */
@Composable
internal fun AdvancedIgnoreConfiguration(
    enabled: Boolean,
    ignoreFileNames: List<String>,
    availableIgnoreFileNames: List<String>,
    onEnabledChange: (Boolean) -> Unit,
    onSelect: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SyncSwitchRow(
            label = AppStrings.sync_use_ignore_files,
            checked = enabled,
            onCheckedChange = onEnabledChange,
            supportingText = ignoreFileNames.takeIf { enabled && it.isNotEmpty() }?.joinToString(", "),
        )
        if (enabled && availableIgnoreFileNames.isNotEmpty()) {
            OutlinedButton(onClick = onSelect) { Text(AppStrings.sync_choose_ignore_files) }
        }
    }
}

/** Ticks which of the source's ignore files the task uses. */
@Composable
internal fun IgnoreFileSelectionDialog(
    available: List<String>,
    selected: List<String>,
    onSelectedChange: (List<String>) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.sync_choose_ignore_files) },
        text = {
            Column {
                available.forEach { fileName ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = fileName in selected,
                            onCheckedChange = { checked -> onSelectedChange(if (checked) selected + fileName else selected - fileName) },
                        )
                        Text(fileName)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(AppStrings.ui_confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/**
 * Tasks in the reverse direction exist: create this one anyway, cancel, or make this task
 * bidirectional instead.
 */
@Composable
internal fun SyncReverseTaskDialog(
    existingTasks: List<SyncTask>,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
    onSwitchToBidirectional: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.sync_reverse_task_title) },
        text = {
            Text(AppStrings.sync_reverse_task_message.format(existingTasks.joinToString(", ") { it.name.ifBlank { AppStrings.ui_unnamed_sync } }))
        },
        confirmButton = {
            Row {
                TextButton(onClick = onSwitchToBidirectional) { Text(AppStrings.sync_mode_bidirectional) }
                TextButton(onClick = onCreate) { Text(AppStrings.sync_reverse_task_create) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}
