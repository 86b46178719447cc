/*
 * Builds the form rows of a sync edit screen as lazy grid item content: a segmented control that
 * picks a SyncConflictPolicy and a labelled switch for including subdirectories. Each row reads
 * and writes its value only through the MutableState it is handed, so the caller owns the state.
 * ConflictPolicyItem supplies the single-choice row scope that ConflictPolicyButtons needs, and
 * that function draws one button per policy labelled by ConflictPolicyLabel.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncConflictPolicy
import strings.AppStrings

data object SyncEditScreen : AppScreenRoute {
    // Lets a grid item take the whole row.
    private fun LazyGridItemSpanScope.fullSpan() = GridItemSpan(maxLineSpan)

    @Composable
    private fun ConflictPolicyLabel(policy: SyncConflictPolicy) {
        Text(
            when (policy) {
                SyncConflictPolicy.Replace -> AppStrings.ui_cover
                SyncConflictPolicy.Skip -> AppStrings.ui_skip
                SyncConflictPolicy.Rename -> AppStrings.ui_rename
            }
        )
    }

    @Composable
    private fun SingleChoiceSegmentedButtonRowScope.ConflictPolicyButtons(
        conflictPolicyState: MutableState<SyncConflictPolicy>
    ) {
        // Buttons follow the entries' declaration order. The index and size pick each shape, so
        // with three entries Skip at index 1 gets itemShape(1, 3), a middle segment.
        SyncConflictPolicy.entries.forEachIndexed { index, policy ->
            SegmentedButton(
                selected = conflictPolicyOf(conflictPolicyState) == policy,
                onClick = remember(conflictPolicyState, policy) {
                    { selectConflictPolicy(policy, conflictPolicyState) }
                },
                shape = SegmentedButtonDefaults.itemShape(index, SyncConflictPolicy.entries.size),
                label = { ConflictPolicyLabel(policy) }
            )
        }
    }

    @Composable
    private fun LazyGridItemScope.ConflictPolicyItem(
        conflictPolicyState: MutableState<SyncConflictPolicy>
    ) {
        // The row must be full width so the segments share the cell's whole width.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            ConflictPolicyButtons(conflictPolicyState = conflictPolicyState)
        }
    }

    @Composable
    private fun LazyGridItemScope.IncludeSubdirectoriesItem(
        includeSubdirectoriesState: MutableState<Boolean>
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(AppStrings.ui_contains_subdirectories)
            Switch(
                checked = isIncludeSubdirectories(includeSubdirectoriesState),
                onCheckedChange = remember(includeSubdirectoriesState) {
                    { checked -> setIncludeSubdirectories(includeSubdirectoriesState, checked) }
                }
            )
        }
    }
}
