/*
 * Renders the whole app with a fixed sample sync state inside MaterialTheme, once for each preview
 * size. This lets the sync screens be checked at widths from 390 to 1700 dp.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Composable
private fun ScheduleSample() {
    MaterialTheme { TeldaLorApp(state = SyncSampleState) }
}

@Preview(name = "Schedule compact", widthDp = 390, heightDp = 800)
@Composable
private fun ScheduleCompact() = ScheduleSample()

@Preview(name = "Schedule medium", widthDp = 720, heightDp = 900)
@Composable
private fun ScheduleMedium() = ScheduleSample()

@Preview(name = "Schedule expanded", widthDp = 1024, heightDp = 768)
@Composable
private fun ScheduleExpanded() = ScheduleSample()

@Preview(name = "Schedule large", widthDp = 1366, heightDp = 900)
@Composable
private fun ScheduleLarge() = ScheduleSample()

@Preview(name = "Schedule extra large", widthDp = 1700, heightDp = 900)
@Composable
private fun ScheduleExtraLarge() = ScheduleSample()

/**
 * This size is wider than it is tall, so it shows how the layout copes with little vertical space.
 */
@Preview(name = "Schedule short", widthDp = 680, heightDp = 360)
@Composable
private fun ScheduleShort() = ScheduleSample()
