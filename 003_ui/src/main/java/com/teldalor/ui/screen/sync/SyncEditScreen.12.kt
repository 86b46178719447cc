package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncMode
import strings.AppStrings

/**
 * The mode is written first. The policy is then recomputed from the previous policy and the new
 * mode on every change, even when the mode stays the same.
 */
private fun contentModeChanged22(modeState: MutableState<SyncMode>, conflictPolicyState: MutableState<SyncConflictPolicy>, mode: SyncMode) {
    contentLambda87(modeState, mode)
    val defaultPolicy = syncConflictPolicyForMode(contentLambda83(conflictPolicyState), mode)
    contentLambda84(conflictPolicyState, defaultPolicy)
}

private fun contentBidiPolicyChanged23(bidiPolicyState: MutableState<SyncBidiConflictPolicy>, policy: SyncBidiConflictPolicy) {
    contentLambda90(bidiPolicyState, policy)
}

/**
 * Enabling takes effect at once, but turning it off never clears the flag here. It only raises
 * showDisableRecycleState, so the switch stays on until that confirmation acts.
 */
private fun contentRecycleEnabledChanged24(recycleEnabledState: MutableState<Boolean>, showDisableRecycleState: MutableState<Boolean>, enabled: Boolean) {
    if (enabled) {
        contentLambda93(recycleEnabledState, true)
    } else {
        contentLambda120(showDisableRecycleState, true)
    }
}

/**
 * The text is stored as typed and is not parsed, so empty or non-numeric input is kept.
 */
private fun contentRetentionTextChanged25(retentionTextState: MutableState<String>, value: String) {
    contentLambda96(retentionTextState, value)
}

private fun contentDeleteThresholdChanged26(deleteThresholdTextState: MutableState<String>, value: String) {
    contentLambda99(deleteThresholdTextState, value)
}

/**
 * Spans the full row, whatever the column count.
 */
private fun contentItemSpan21(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun contentItemSpan27(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun contentConflictPolicySection28(modeState: MutableState<SyncMode>, conflictPolicyState: MutableState<SyncConflictPolicy>): LazyGridScope.() -> Unit = {
    item(span = { contentItemSpan27(this) }) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val modeForSelection = contentLambda86(modeState)
            // Replacing is not offered in backup-then-clean mode.
            val policies = SyncConflictPolicy.entries.filter { policy ->
                !(modeForSelection == SyncMode.BackupThenClean && policy == SyncConflictPolicy.Replace)
            }
            // Index and count come from the filtered list, so the end shapes stay right when
            // Replace is dropped. For example, in BackupThenClean there are two buttons, at
            // indices 0 and 1.
            policies.forEachIndexed { index, policy ->
                val selected = contentLambda83(conflictPolicyState) == policy
                // Keyed on the ordinal so each button keeps its own click handler across
                // recompositions.
                val onClick = remember(conflictPolicyState, policy.ordinal) {
                    { contentLambda84(conflictPolicyState, policy) }
                }
                SegmentedButton(
                    selected = selected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = policies.size,
                    ),
                    label = {
                        Text(
                            when (policy) {
                                SyncConflictPolicy.Replace -> AppStrings.ui_cover
                                SyncConflictPolicy.Skip -> AppStrings.ui_skip
                                SyncConflictPolicy.Rename -> AppStrings.ui_rename
                            },
                        )
                    },
                )
            }
        }
    }
}

private fun contentItemSpan29(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun contentIncludeSubdirectoriesRow30(includeSubdirectoriesState: MutableState<Boolean>): LazyGridScope.() -> Unit = {
    item(span = { contentItemSpan29(this) }) {
        SyncSwitchRow(
            title = AppStrings.ui_contains_subdirectories,
            checked = contentLambda50(includeSubdirectoriesState),
            onCheckedChange = remember(includeSubdirectoriesState) {
                { checked: Boolean ->
                    contentLambda51(includeSubdirectoriesState, checked)
                }
            },
        )
    }
}

private fun contentItemSpan31(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun contentIncludeEmptyDirectoriesRow32(includeEmptyDirectoriesState: MutableState<Boolean>): LazyGridScope.() -> Unit = {
    item(span = { contentItemSpan31(this) }) {
        SyncSwitchRow(
            title = AppStrings.ui_synchronize_empty_directories,
            checked = contentLambda53(includeEmptyDirectoriesState),
            onCheckedChange = remember(includeEmptyDirectoriesState) {
                { checked: Boolean ->
                    contentLambda54(includeEmptyDirectoriesState, checked)
                }
            },
        )
    }
}

private fun contentItemSpan33(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * When ignore files are switched off, the draft is reset to the committed selection and the picker
 * is closed. Turning them on does not open the picker.
 */
private fun contentUseIgnoreFilesChanged34(useIgnoreFilesState: MutableState<Boolean>, ignoreFileSelectionState: MutableState<String>, ignoreFileDraftSelectionState: MutableState<String>, showIgnoreFileSelectionState: MutableState<Boolean>, checked: Boolean) {
    contentLambda57(useIgnoreFilesState, checked)
    if (!checked) {
        contentLambda63(ignoreFileDraftSelectionState, contentLambda59(ignoreFileSelectionState))
        contentLambda69(showIgnoreFileSelectionState, false)
    }
}

/**
 * The draft is seeded from the committed selection before the picker is shown, so it opens on the
 * saved value rather than on leftover edits.
 */
private fun contentIgnoreFileSelectionShown34(ignoreFileSelectionState: MutableState<String>, ignoreFileDraftSelectionState: MutableState<String>, showIgnoreFileSelectionState: MutableState<Boolean>) {
    contentLambda63(ignoreFileDraftSelectionState, contentLambda59(ignoreFileSelectionState))
    contentLambda69(showIgnoreFileSelectionState, true)
}
