/*
 * Forwards a request to the runtime to load further history entries.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.di.AppUpdateRuntime

internal suspend fun loadMoreHistory(
    runtime: AppUpdateRuntime,
) {
    runtime.loadMoreHistory()
}
