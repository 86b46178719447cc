/*
 * Asks the runtime to refresh its update history, with no selection change.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.di.AppUpdateRuntime

internal suspend fun reloadHistory(
    runtime: AppUpdateRuntime,
) {
    runtime.refreshHistory()
}
