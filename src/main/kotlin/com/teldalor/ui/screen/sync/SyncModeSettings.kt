/*
 * Builds the sync settings form (mode, conflict policies, recycle-bin protection and notification
 * level) and two confirmation dialogs. The composables hold no state of their own: the caller
 * passes current values in and receives every edit through a callback. syncModeSettings adds lazy
 * grid items, and which items appear depends on the mode. validSyncProtectionSettings applies the
 * same numeric ranges that the retention and threshold fields use for their error flags, so a
 * caller can block saving on exactly what the fields mark as errors. Each dropdown maps enum
 * entries to labels and maps a picked label back to its entry by string equality.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncNotifyLevel

import strings.AppStrings

/**
 * Returns true for Update and BackupThenClean because those modes show no protection fields.
 * Example: Mirror with recycle off, retention "abc" and threshold "500" gives true, but threshold
 * "0" gives false.
 */
internal fun validSyncProtectionSettings(
    retention: String,
    threshold: String,
    mode: SyncMode = SyncMode.Mirror,
    recycle: Boolean = true,
): Boolean {
    if (mode !in setOf(SyncMode.Mirror, SyncMode.Bidirectional)) return true
    // Retention is only checked while recycling is on. toIntOrNull yields null for blank,
    // non-numeric or out-of-Int input, and null compared with true counts as invalid.
    val retentionValid = !recycle || retention.toIntOrNull()?.let { it in 1..365 } == true
    val thresholdValid = threshold.toIntOrNull()?.let { it in 1..100_000 } == true
    return retentionValid && thresholdValid
}

/**
 * Derives the effective policy without changing the stored value. Update and Bidirectional return
 * the stored policy unchanged, and BackupThenClean keeps any policy other than Replace, such as
 * Rename.
 */
internal fun syncConflictPolicyForMode(
    policy: SyncConflictPolicy,
    mode: SyncMode,
): SyncConflictPolicy = when {
    // Mirror always uses Replace, regardless of what is stored.
    mode == SyncMode.Mirror -> SyncConflictPolicy.Replace
    // Backup & Clean turns Replace into Rename.
    mode == SyncMode.BackupThenClean && policy == SyncConflictPolicy.Replace -> SyncConflictPolicy.Rename
    else -> policy
}

/**
 * The when is exhaustive over the enum. The dropdown finds an entry again by its label, so the
 * four strings must be distinct or the first match wins.
 */
private fun bidiPolicyLabel(policy: SyncBidiConflictPolicy): String = when (policy) {
    SyncBidiConflictPolicy.KeepBoth -> AppStrings.sync_bidi_keep_both
    SyncBidiConflictPolicy.Newer -> AppStrings.sync_bidi_newer
    SyncBidiConflictPolicy.Source -> AppStrings.sync_bidi_source
    SyncBidiConflictPolicy.Target -> AppStrings.sync_bidi_target
}

/**
 * Adds grid items to the enclosing lazy grid rather than drawing anything itself, so it has to be
 * called inside a LazyVerticalGrid-style content block.
 */
internal fun LazyGridScope.syncModeSettings(
    mode: SyncMode,
    bidiPolicy: SyncBidiConflictPolicy,
    recycle: Boolean,
    retention: String,
    threshold: String,
    onModeChange: (SyncMode) -> Unit,
    onBidiPolicyChange: (SyncBidiConflictPolicy) -> Unit,
    onRecycleChange: (Boolean) -> Unit,
    onRetentionChange: (String) -> Unit,
    onThresholdChange: (String) -> Unit,
) {
    item(key = "sync-mode") {
        // The field is readOnly, so a value can only come from the list. A label that matches no
        // entry is ignored, and onModeChange is not called.
        EditableExposedOutlinedDropdownMenu(
            value = syncModeLabel(mode),
            ui = StringListUiState(SyncMode.entries.map(::syncModeLabel)),
            onValueChange = { label -> SyncMode.entries.find { syncModeLabel(it) == label }?.let(onModeChange) },
            readOnly = true,
            label = { Text(AppStrings.sync_mode_label) },
            modifier = Modifier.fillMaxWidth().testTag("sync-mode"),
        )
    }
    // Spans every column so the hint text takes a full row. The hint follows the current mode.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(
            when (mode) {
                SyncMode.Update -> AppStrings.sync_mode_update_hint
                SyncMode.Mirror -> AppStrings.sync_mode_mirror_hint
                SyncMode.BackupThenClean -> AppStrings.sync_mode_backup_clean_hint
                SyncMode.Bidirectional -> AppStrings.sync_mode_bidirectional_hint
            },
        )
    }
    // The conflict policy picker and its warning exist only for Bidirectional. Switching mode
    // removes them from the grid.
    if (mode == SyncMode.Bidirectional) {
        item(key = "sync-bidi-policy") {
            EditableExposedOutlinedDropdownMenu(
                value = bidiPolicyLabel(bidiPolicy),
                ui = StringListUiState(SyncBidiConflictPolicy.entries.map(::bidiPolicyLabel)),
                onValueChange = { label ->
                    SyncBidiConflictPolicy.entries
                        .find { bidiPolicyLabel(it) == label }
                        ?.let(onBidiPolicyChange)
                },
                readOnly = true,
                label = { Text(AppStrings.sync_bidi_conflict_policy_label) },
                modifier = Modifier.fillMaxWidth().testTag("sync-bidi-policy"),
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(AppStrings.sync_bidi_minority_warning, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Uses the same mode set as the early return in validSyncProtectionSettings. If the two sets
    // differ, fields could be shown without being validated, or validated while hidden.
    if (mode in setOf(SyncMode.Mirror, SyncMode.Bidirectional)) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The supporting text changes with the switch, so turning recycling off shows a
            // different message.
            SyncSwitchRow(
                label = AppStrings.sync_recycle_label,
                checked = recycle,
                onCheckedChange = onRecycleChange,
                supportingText = if (recycle) AppStrings.sync_recycle_hint else AppStrings.sync_preview_no_recycle,
                modifier = Modifier.testTag("sync-recycle"),
            )
        }
        // The retention field disappears while recycling is off, which matches validation skipping
        // retention in that case. The error text is always shown as supporting text, while the red
        // error state appears only when the value is outside 1 to 365.
        if (recycle) item(key = "sync-retention") {
            OutlinedTextField(
                value = retention,
                isError = retention.toIntOrNull()?.let { it in 1..365 } != true,
                supportingText = { Text(AppStrings.sync_recycle_retention_error) },
                onValueChange = onRetentionChange,
                label = { Text(AppStrings.sync_recycle_retention_label) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("sync-retention"),
            )
        }
        // The field is in error unless its value parses within 1 to 100_000. For example "100001"
        // or "" are marked as errors.
        item(key = "sync-delete-threshold") {
            OutlinedTextField(
                value = threshold,
                isError = threshold.toIntOrNull()?.let { it in 1..100_000 } != true,
                supportingText = { Text(AppStrings.sync_delete_threshold_error) },
                onValueChange = onThresholdChange,
                label = { Text(AppStrings.sync_delete_threshold_label) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("sync-delete-threshold"),
            )
        }
    }
}

/**
 * Labels are also used for the reverse lookup in SyncNotificationSettings, so each must be unique.
 */
private fun syncNotificationSettingsLabel(value: SyncNotifyLevel): String = when (value) {
    SyncNotifyLevel.All -> AppStrings.sync_notify_all
    SyncNotifyLevel.FailuresAndConfirmations -> AppStrings.sync_notify_failures_confirmations
    SyncNotifyLevel.Off -> AppStrings.sync_notify_off
}

/**
 * A standalone composable rather than a grid item, so the caller places it directly in a layout.
 */
@Composable
internal fun SyncNotificationSettings(level: SyncNotifyLevel, onChange: (SyncNotifyLevel) -> Unit) {
    EditableExposedOutlinedDropdownMenu(
        value = syncNotificationSettingsLabel(level),
        ui = StringListUiState(SyncNotifyLevel.entries.map(::syncNotificationSettingsLabel)),
        onValueChange = { label ->
            SyncNotifyLevel.entries.find { syncNotificationSettingsLabel(it) == label }?.let(onChange)
        },
        readOnly = true,
        label = { Text(AppStrings.sync_notify_label) },
        modifier = Modifier.fillMaxWidth().testTag("sync-notify-level"),
    )
}

/**
 * Tapping outside the dialog and pressing Cancel both call onDismiss. Only the keep-progress
 * button calls onConfirm.
 */
@Composable
internal fun SyncDefinitionChangeDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(AppStrings.sync_keep_progress) } },
        dismissButton = { TextButton(onDismiss) { Text(AppStrings.action_cancel) } },
        title = { Text(AppStrings.sync_change_mode_title) },
        text = { Text(AppStrings.sync_change_mode_message) },
    )
}

/**
 * Asks for confirmation before recycling is turned off. Dismissing the dialog in any way calls
 * onDismiss, so the caller should leave the switch unchanged in that case.
 */
@Composable
internal fun SyncDisableRecycleDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(AppStrings.sync_disable_recycle) } },
        dismissButton = { TextButton(onDismiss) { Text(AppStrings.action_cancel) } },
        title = { Text(AppStrings.sync_disable_recycle_title) },
        text = { Text(AppStrings.sync_disable_recycle_message) },
    )
}
