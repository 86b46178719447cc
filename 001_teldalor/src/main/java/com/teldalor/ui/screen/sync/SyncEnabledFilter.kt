package com.teldalor.ui.screen.sync

import strings.AppStrings

/**
 * Фильтр списка по состоянию включения задачи.
 */
private enum class SyncEnabledFilter(val label: String) {
    /**
     * All applies no filtering by enabled state.
     */
    All(AppStrings.ui_all),
    Enabled(AppStrings.ui_already_turned),
    Disabled(AppStrings.ui_status_closed)
}
