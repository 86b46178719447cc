/*
 * Draws the listing's tool row from one immutable UiState and a set of callbacks, and holds no
 * state of its own. Every change goes out through a callback, and the caller must rebuild the
 * UiState for the row to change. The group state feeds the chips. The search text only decides the
 * search icon's tint. The sort, hidden-files and ignore fields all go to the sort button's menu.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.data.file.FileFilterSort
import com.teldalor.data.file.FileFilterType
import com.teldalor.ignore.IgnoreFileMenuItem
import com.teldalor.ui.components.buttons.FileFilterButtonGroup
import com.teldalor.ui.components.buttons.FileFilterButtonGroupUiState
import com.teldalor.ui.components.buttons.SortButton
import strings.AppStrings

/**
 * What the listing's tool row shows: the chips, the order, the hidden-files switch, the search
 * text and the ignore list.
 */
data class FileFilterButtonsUiState(
    val groupState: FileFilterButtonGroupUiState,
    val sort: FileFilterSort,
    val isHideFile: Boolean,
    val searchText: String,
    val isSortFilled: Boolean,
    val ignoreItems: List<IgnoreFileMenuItem>,
)

/**
 * The listing's tool row: the type chips, then search (its icon is tinted while a search text
 * applies) and the sort menu.
 */
@Composable
fun FileFilterButtons(
    uiState: FileFilterButtonsUiState,
    onCheckedFileFilterTypeChange: (Boolean, FileFilterType) -> Unit,
    onUpdateSort: (FileFilterSort) -> Unit,
    onHideFileChange: (Boolean) -> Unit,
    onIgnoreFileToggle: (String) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // In a Row, weight(1f) gives the chips whatever width is left after the search and sort
        // controls are measured, so a narrow window shrinks the chips instead of pushing those
        // controls off the row.
        FileFilterButtonGroup(
            uiState = uiState.groupState,
            onCheckedFileFilterTypeChange = onCheckedFileFilterTypeChange,
            modifier = Modifier.weight(1f),
        )
        // The row never edits the search text: onSearch takes no argument, and the text only sets
        // the tint. Any non-empty text, even " ", turns the icon primary. Only "" keeps the
        // ambient content colour.
        IconButton(onClick = onSearch) {
            Icon(
                Icons.Default.Search,
                contentDescription = AppStrings.ui_search,
                tint = if (uiState.searchText.isEmpty()) LocalContentColor.current else MaterialTheme.colorScheme.primary,
            )
        }
        // SortButton is given no modifier here, so the "sort" test tag sits on a wrapping Box.
        Box(Modifier.testTag("sort")) {
            // The hidden-files switch and the ignore list are passed to the sort button, so they
            // share its menu with the sort order.
            SortButton(
                sortType = uiState.sort,
                onUpdateSort = onUpdateSort,
                isFilled = uiState.isSortFilled,
                isHideFile = uiState.isHideFile,
                onHideFileChange = onHideFileChange,
                ignoreFileMenuItems = uiState.ignoreItems,
                onIgnoreFileToggle = onIgnoreFileToggle,
            )
        }
    }
}
