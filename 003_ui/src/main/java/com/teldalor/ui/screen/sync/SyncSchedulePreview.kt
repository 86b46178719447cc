/*
 * Shows a design-time preview of the sync settings screen in a grid with 16 dp padding and
 * spacing. It places the execution settings first, then schedule settings and trigger settings,
 * each spanning a full row. Every value is fixed sample data and every callback is an empty
 * lambda, so interacting with the preview changes nothing.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.state.main.SyncScheduleType

/**
 * Private and marked with Preview, so only the tooling preview reaches it.
 */
@Composable
@Preview
private fun SchedulePreview() {
    GridList(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        horizontalSpacing = 16.dp,
        verticalSpacing = 16.dp
    ) {
        // The numeric settings are passed as strings and shown exactly as given.
        syncExecutionSettings(
            maxRetries = "1",
            batchSize = "120",
            parallelism = "1",
            onMaxRetriesChange = {},
            onBatchSizeChange = {},
            onParallelismChange = {}
        )
        // GridItemSpan(maxLineSpan) makes this item fill a whole row, whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            SyncScheduleSettings(
                type = SyncScheduleType.Weekly,
                enabled = true,
                interval = "15",
                time = "02:30",
                weekdays = 9,
                onTypeChange = {},
                onEnabledChange = {},
                onIntervalChange = {},
                onTimeChange = {},
                onWeekdaysChange = {}
            )
        }
        // Uses the same full-row span as the schedule item above.
        item(span = { GridItemSpan(maxLineSpan) }) {
            SyncTriggerSettings(
                triggerOnAppStart = true,
                triggerOnAppForeground = true,
                triggerOnPowerConnected = true,
                triggerOnBatteryOkay = true,
                onTriggerOnAppStartChange = {},
                onTriggerOnAppForegroundChange = {},
                onTriggerOnPowerConnectedChange = {},
                onTriggerOnBatteryOkayChange = {},
                enabled = true
            )
        }
    }
}
