/*
 * Draws one entry of a recent-files grid as a Material list item whose colours change when the
 * entry's id is in the shared selection list. The grid passes an index into the constructor's
 * items list. The entry is converted once into display info, which feeds the headline, supporting
 * and leading slots. Taps, long presses and the trailing icon button each go to a separate handler
 * object, and every one of them is given the same selection list.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.teldalor.db.FileRecent
import com.teldalor.ui.components.combinedClickableWithContextClick
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope

// Renders one recent entry of the lazy grid as a selectable list item.
internal class RecentGridItem(private val items: List<FileRecent>,
                              private val selectedIds: SnapshotStateList<Long>,
                              private val isSelectionMode: Boolean,
                              private val scope: CoroutineScope,
                              private val fileState: FileState,
                              private val navigator: AppNavigator,
                              private val deviceState: DeviceState,
                              private val networkState: NetworkState,
                              private val snackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so callers must pass positions taken from this same list.
        val item = items[index]
        // Keyed on item, so the conversion reruns only when a different entry lands at this index,
        // not on every recomposition such as a selection change.
        val fileInfo = remember(item) { item.toFileSimpleInfo() }
        // Reading the snapshot list during composition makes this item recompose when its id is
        // added to or removed from the selection.
        val selected = selectedIds.contains(item.id)

        val containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer
        else Color.Transparent

        val headlineColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer
        else MaterialTheme.colorScheme.onSurface

        // Selected rows show supporting text at 80% alpha of the on-container colour, and the same
        // value is passed to the supporting slot below.
        val supportingColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.8f)
        else MaterialTheme.colorScheme.outline

        val container = ListItemDefaults.colors(
            containerColor = containerColor,
            headlineColor = headlineColor,
            supportingColor = supportingColor
        )

        val clickModifier = Modifier.combinedClickableWithContextClick(
            onClick = remember(isSelectionMode, item, scope, fileState, navigator, deviceState, networkState) {
                RecentItemClick(isSelectionMode, item, selectedIds, scope, snackbarHostState, deviceState, networkState, fileState, navigator)
            },
            onLongClick = remember(item) { RecentItemLongClick(item, selectedIds) },
        )

        return ListItem(
            modifier = clickModifier,
            headlineContent = RecentItemHeadline(fileInfo),
            overlineContent = null,
            supportingContent = RecentItemSupporting(fileInfo, supportingColor),
            leadingContent = RecentItemLeading(fileInfo),
            trailingContent = {
                return@ListItem IconButton(
                    onClick = remember(item) { RecentItemIconClick(item, selectedIds) },
                    content = RecentItemIconContent(selected)
                )
            },
            colors = container,
        )

    }
}
