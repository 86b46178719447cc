/*
 * Gives the two sort orders, each paired with its display label from AppStrings.
 */
package com.teldalor.ui.screen.sync

import strings.AppStrings

internal enum class SyncSortDirection(val label: String) {
    Asc(AppStrings.ui_ascending_order),
    Desc(AppStrings.ui_descending_order)
}
