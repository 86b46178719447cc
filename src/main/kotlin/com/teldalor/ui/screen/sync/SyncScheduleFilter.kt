/*
 * Lists the schedule kinds that sync entries can be filtered by, each with its label from
 * AppStrings.
 */
package com.teldalor.ui.screen.sync

import strings.AppStrings

internal enum class SyncScheduleFilter(val label: String) {
    All(AppStrings.ui_all),
    Manual(AppStrings.ui_manual),
    Interval(AppStrings.ui_interval),
    Daily(AppStrings.sync_schedule_daily),
    Weekly(AppStrings.sync_schedule_weekly)
}
