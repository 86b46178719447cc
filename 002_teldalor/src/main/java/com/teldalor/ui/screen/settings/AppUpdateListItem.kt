/*
 * Renders one row of the update-history list by index. It looks up the update, marks it selected
 * only when it matches the current selection, and draws a history row followed by a divider. The
 * click handler wraps onSelect around this row's update.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.pro.domain.model.AppUpdate

private class AppUpdateListItem(
    private val items: List<AppUpdate>,
    private val selected: AppUpdate?,
    private val currentVersion: String,
    private val onSelect: (AppUpdate) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val update = items[index]
        // Id, version and publish time must all match, so a null selection highlights nothing.
        val isSelected = selected != null && selected.id == update.id &&
            selected.version == update.version &&
            selected.publishedAtEpochMillis == update.publishedAtEpochMillis
        AppUpdateHistoryRow(
            update = update,
            currentVersion = currentVersion,
            selected = isSelected,
            onClick = remember(onSelect, update) { SelectUpdateAction(onSelect, update) }
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
