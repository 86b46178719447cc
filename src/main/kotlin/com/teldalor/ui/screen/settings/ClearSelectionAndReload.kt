/*
 * Drops the current update selection, then asks the runtime to refresh its history.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.MutableState
import com.teldalor.pro.di.AppUpdateRuntime
import com.teldalor.pro.domain.model.AppUpdate

internal suspend fun clearSelectionAndReload(
    runtime: AppUpdateRuntime,
    selected: MutableState<AppUpdate?>,
) {
    // The selection is cleared before the refresh is called.
    selected.value = null
    runtime.refreshHistory()
}
