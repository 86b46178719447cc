/*
 * Converts between minutes past midnight and "HH:mm" text, checks schedule input, builds a
 * one-line summary of a task's schedule, and draws a Compose form for choosing the schedule.
 * Weekdays are kept as a 7-bit mask. The weekday label list, the summary and the weekday chips all
 * read that mask by list position. The form keeps no state of its own: each edit goes out through
 * a callback, and the new values must come back in as parameters. The form reuses the parser and
 * range checks used by the error helper.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceType
import com.teldalor.platformType
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

/**
 * Splits the minutes into hours and the remainder, then pads each to two digits, so 545 gives
 * "09:05". There is no range check, so 1500 gives "25:00".
 */
internal fun syncScheduleTimeText(minutes: Int): String {
    return "${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}

internal fun parseSyncScheduleTime(value: String): Int? {
    val parts = value.trim().split(':')
    // After trimming, the text must have exactly one colon, a one- or two-digit hour and a
    // two-digit minute, all ASCII digits. So "9:05" passes, while "9:5", "+9:05" and "09:05:00"
    // return null. The digit check also rejects signs that toIntOrNull would accept.
    if (parts.size != 2 || parts[0].length !in 1..2 || parts[1].length != 2 || parts.any { Component -> Component.any { Character -> Character !in '0'..'9' } }) {
        return null
    }
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    // Rejects text that is well-formed but out of range, such as "24:00" or "12:60".
    if (hour !in 0..23 || minute !in 0..59) {
        return null
    }
    // "09:05" gives 9 * 60 + 5 = 545.
    return hour * 60 + minute
}

/**
 * Returns the first message that applies, or null. Time is checked first, so a Weekly schedule
 * with a bad time and no days reports only the time error. Manual and Interval always give null,
 * and the interval text is not checked here.
 */
internal fun syncScheduleInputError(type: SyncScheduleType, time: String, weekdays: Int): String? {
    return when {
        type in listOf(SyncScheduleType.Daily, SyncScheduleType.Weekly) &&
            parseSyncScheduleTime(time) == null -> AppStrings.sync_invalid_schedule_time
        // 0 means no day is chosen, and a value above 127 or below 0 has bits outside the seven
        // days.
        type == SyncScheduleType.Weekly &&
            weekdays !in 1..127 -> AppStrings.sync_weekday_required
        else -> null
    }
}

/**
 * The order is the bit order: entry i matches bit 1 shl i, so Monday is 1 and Sunday is 64.
 */
internal fun syncWeekdayLabels(): List<String> {
    return listOf(
        AppStrings.sync_weekday_monday,
        AppStrings.sync_weekday_tuesday,
        AppStrings.sync_weekday_wednesday,
        AppStrings.sync_weekday_thursday,
        AppStrings.sync_weekday_friday,
        AppStrings.sync_weekday_saturday,
        AppStrings.sync_weekday_sunday,
    )
}

internal fun syncScheduleLabel(task: SyncTask): String {
    return when (task.scheduleType) {
        SyncScheduleType.Manual -> AppStrings.ui_manual_execution
        SyncScheduleType.Interval -> AppStrings.ui_every_arg0_minutes.format(task.intervalMinutes.toString())
        SyncScheduleType.Daily -> "${AppStrings.sync_schedule_daily} ${syncScheduleTimeText(task.scheduleTimeMinutes)}"
        SyncScheduleType.Weekly -> {
            // Keeps the labels whose bit is set. For example, mask 5 (binary 101) at 480 minutes
            // gives the weekly word, then "Monday, Wednesday 08:00", with the strings taken from
            // AppStrings. Bits above the seventh have no label and are dropped.
            val labels = syncWeekdayLabels().filterIndexed { index, _ ->
                task.scheduleWeekdays and (1 shl index) != 0
            }
            "${AppStrings.sync_schedule_weekly} ${labels.joinToString(", ")} ${syncScheduleTimeText(task.scheduleTimeMinutes)}"
        }
    }
}

/**
 * Picks the scope hint for the given platform. The default argument reads platformType each time
 * it is called.
 */
internal fun syncSchedulePlatformHint(platform: DeviceType = platformType): String = when (platform) {
    DeviceType.Android -> AppStrings.sync_schedule_scope_android
    DeviceType.IOS -> AppStrings.sync_schedule_scope_ios
    DeviceType.JVM -> AppStrings.sync_schedule_scope_desktop
    DeviceType.JS -> AppStrings.sync_schedule_scope_web
}

@Composable
internal fun SyncScheduleSettings(
    type: SyncScheduleType,
    enabled: Boolean,
    interval: String,
    time: String,
    weekdays: Int,
    onTypeChange: (SyncScheduleType) -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onIntervalChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onWeekdaysChange: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Adds one button per enum entry in declaration order. itemShape gets the index and
            // the count so the buttons' outer corners form one rounded group.
            SyncScheduleType.entries.forEachIndexed { index, value ->
                SegmentedButton(
                    selected = type == value,
                    onClick = { onTypeChange(value) },
                    shape = SegmentedButtonDefaults.itemShape(index, SyncScheduleType.entries.size),
                    modifier = Modifier.testTag("sync-schedule-${value.name}"),
                    label = {
                        Text(
                            when (value) {
                                SyncScheduleType.Manual -> AppStrings.ui_manual
                                SyncScheduleType.Interval -> AppStrings.ui_interval
                                SyncScheduleType.Daily -> AppStrings.sync_schedule_daily
                                SyncScheduleType.Weekly -> AppStrings.sync_schedule_weekly
                            },
                        )
                    },
                )
            }
        }

        // Manual has no enable switch; the enabled value is passed in but not shown for it.
        if (type != SyncScheduleType.Manual) {
            SyncSwitchRow(
                label = AppStrings.ui_enable_scheduled_execution,
                checked = enabled,
                onCheckedChange = onEnabledChange,
                modifier = Modifier.testTag("sync-schedule-enabled"),
            )
        }

        // The interval text is shown as typed. The number keyboard is only a hint, and nothing
        // here checks the value.
        if (type == SyncScheduleType.Interval) {
            OutlinedTextField(
                value = interval,
                onValueChange = onIntervalChange,
                modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().testTag("sync-schedule-interval"),
                label = { Text(AppStrings.ui_interval) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        if (type == SyncScheduleType.Daily || type == SyncScheduleType.Weekly) {
            // Recomputed on each recomposition from the current text with the same parser as
            // syncScheduleInputError, so the error state matches that helper's time message.
            val timeError = parseSyncScheduleTime(time) == null
            OutlinedTextField(
                value = time,
                onValueChange = onTimeChange,
                modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().testTag("sync-schedule-time"),
                label = { Text(AppStrings.sync_schedule_time) },
                supportingText = { Text("HH:mm") },
                isError = timeError,
                singleLine = true,
            )
        }

        if (type == SyncScheduleType.Weekly) {
            Text(AppStrings.sync_schedule_weekdays)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                syncWeekdayLabels().forEachIndexed { index, label ->
                    val bit = 1 shl index
                    FilterChip(
                        selected = weekdays and bit != 0,
                        onClick = { onWeekdaysChange(weekdays xor bit) },
                        label = { Text(label) },
                        modifier = Modifier.testTag("sync-schedule-weekday-$index"),
                    )
                }
            }
            // Uses the same range as syncScheduleInputError. Turning off every chip leaves 0 and
            // shows this message.
            if (weekdays !in 1..127) {
                Text(AppStrings.sync_weekday_required)
            }
        }

        // The platform hint shows for every type; the catch-up hint shows only for scheduled
        // types.
        Text(syncSchedulePlatformHint())
        if (type != SyncScheduleType.Manual) {
            Text(AppStrings.sync_schedule_catch_up_hint)
        }
    }
}
