/*
 * Holds the edit-screen route for sync schedules and the grid item builders for its form. The
 * route carries an optional syncSetId. Its private companion supplies lazy-grid item builders: a
 * segmented selector over every SyncScheduleType, a span helper that gives an item the full row
 * width, a labelled enable switch, and an interval text field. Each builder reads its value from a
 * caller-owned MutableState and writes changes back to it through helper calls, so the caller
 * keeps the form state across recompositions.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncScheduleType
import strings.AppStrings

/**
 * syncSetId defaults to null, so the route can be built without an id.
 */
data class SyncEditScreen(
    val syncSetId: String? = null
) : AppScreenRoute {
    /**
     * Being private, these builders can be called only from code inside SyncEditScreen.
     */
    private companion object {
        @Composable
        fun LazyGridItemScope.scheduleTypeSection(
            scheduleTypeDelegate: MutableState<SyncScheduleType>
        ) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Buttons follow enum declaration order; itemShape uses index and count to round
                // only the outer ends, e.g. with three entries index 0 rounds its start, 2 its
                // end, 1 neither.
                SyncScheduleType.entries.forEachIndexed { index, type ->
                    SegmentedButton(
                        selected = scheduleType(scheduleTypeDelegate) == type,
                        onClick = { scheduleTypeSelected(type, scheduleTypeDelegate) },
                        shape = SegmentedButtonDefaults.itemShape(index, SyncScheduleType.entries.size),
                        label = { scheduleTypeLabel(type) }
                    )
                }
            }
        }

        /**
         * maxLineSpan is the grid's column count, so in a two-column grid this returns span 2 and
         * the item fills the row.
         */
        fun LazyGridItemSpanScope.scheduleTypeSpan(): GridItemSpan {
            return GridItemSpan(maxLineSpan)
        }

        @Composable
        fun LazyGridItemScope.enabledSwitchSection(enabledDelegate: MutableState<Boolean>) {
            // SpaceBetween puts the label at the left edge and the switch at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = AppStrings.ui_enable_scheduled_execution)
                // The switch is controlled: it shows only what isEnabled reads, so a toggle is
                // visible only after setEnabled updates the state.
                Switch(
                    checked = isEnabled(enabledDelegate),
                    onCheckedChange = { enabled -> setEnabled(enabledDelegate, enabled) }
                )
            }
        }

        /**
         * The field keeps raw String text with no keyboard type or filter set here.
         */
        @Composable
        fun LazyGridItemScope.intervalTextSection(intervalMinutesTextDelegate: MutableState<String>) {
            // 定期間隔（分）の入力欄。
            OutlinedTextField(
                value = intervalMinutesText(intervalMinutesTextDelegate),
                onValueChange = { text -> setIntervalMinutesText(intervalMinutesTextDelegate, text) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = AppStrings.ui_interval_minutes) },
                singleLine = true
            )
        }
    }
}
