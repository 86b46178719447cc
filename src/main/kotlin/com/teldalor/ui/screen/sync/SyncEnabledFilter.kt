/*
 * Lists the filter choices for enabled status, each with its display label.
 */
package com.teldalor.ui.screen.sync

import strings.AppStrings

internal enum class SyncEnabledFilter(val label: String) {
    All(AppStrings.ui_all),
    Enabled(AppStrings.ui_already_turned),
    Disabled(AppStrings.ui_status_closed)
}
