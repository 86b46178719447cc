/*
 * Turns a file listing and the active filter selection into chip counts and flags, then draws them
 * as a horizontal row of filter chips. buildFileFilterButtonGroupUiState does all the counting
 * once, so the composable only reads the resulting FileFilterButtonGroupUiState. Each chip click
 * reports the chip's current selected flag together with its FileFilterType, and toggling is left
 * to the caller.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.displayName
import com.teldalor.db.FileFilter

import strings.AppStrings

internal fun buildFileFilterButtonGroupUiState(
    fileAndFolder: List<FileSimpleInfo>,
    filterFileTypes: List<FileFilter>,
    filterFileExtensions: List<FileFilterType>,
    isHide: Boolean,
): FileFilterButtonGroupUiState {
    // Hidden files are kept only when isHide is true, and directories never reach the type counts.
    val files = fileAndFolder.asSequence()
        .filterNot { it.isDirectory }
        .filter { isHide || !it.isHidden }
        .toList()
    val extensionCountMap = files.groupingBy { it.mineType }.eachCount()
    val folderCount = fileAndFolder.count { it.isDirectory && (isHide || !it.isHidden) }
    val fileCount = files.size
    // Unlike the other counts, this one includes hidden directories and does not depend on isHide.
    val hiddenCount = fileAndFolder.count { it.isHidden }
    // A set turns each selection check below into a hash lookup instead of a list scan.
    val selectedFilterTypes = filterFileExtensions.toSet()

    val chips = filterFileTypes.mapNotNull { item ->
        val count = item.extensions.sumOf { extension -> extensionCountMap[extension] ?: 0 }
        if (count < 1) return@mapNotNull null
        FileFilterChipUiState(
            type = item.type,
            label = item.displayName(),
            count = count,
            selected = item.type in selectedFilterTypes,
        )
    }

    // The hidden chip shows exactly when hidden entries are included in the counts.
    return FileFilterButtonGroupUiState(
        folderCount = folderCount,
        folderSelected = FileFilterType.Folder in selectedFilterTypes,
        fileCount = fileCount,
        fileSelected = FileFilterType.File in selectedFilterTypes,
        hiddenCount = hiddenCount,
        hiddenSelected = FileFilterType.Hidden in selectedFilterTypes,
        showHiddenChip = isHide,
        chips = chips,
    )
}

@Composable
fun FileFilterButtonGroup(
    uiState: FileFilterButtonGroupUiState,
    onCheckedFileFilterTypeChange: (Boolean, FileFilterType) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier
    ) {
        // Empty leading item
        item {}
        item {
            // Returning early leaves this item empty rather than removing it, so the row keeps the
            // same fixed items whether or not the chip is shown.
            if (uiState.folderCount < 1) return@item
            // The click reports the selection flag as it was before the click. Keying remember on
            // uiState rebuilds the lambda for each new state, so the flag it reports matches the
            // state being shown.
            FilterChip(
                selected = uiState.folderSelected,
                onClick = remember(onCheckedFileFilterTypeChange, uiState) {
                    { onCheckedFileFilterTypeChange(uiState.folderSelected, FileFilterType.Folder) }
                },
                label = {
                    Text(AppStrings.ui_folder_arg0.format(uiState.folderCount.toString()))
                },
                leadingIcon = {
                    Icon(Icons.Outlined.Folder, contentDescription = null)
                }
            )
            Spacer(Modifier.width(8.dp))
        }
        item {
            // Visibility comes from showFileChip on the state, not from fileCount.
            if (!uiState.showFileChip) return@item
            FilterChip(
                selected = uiState.fileSelected,
                onClick = remember(onCheckedFileFilterTypeChange, uiState) {
                    { onCheckedFileFilterTypeChange(uiState.fileSelected, FileFilterType.File) }
                },
                label = {
                    Text(AppStrings.ui_file_filter_arg0.format(uiState.fileCount.toString()))
                },
                leadingIcon = {
                    Icon(Icons.Outlined.Description, contentDescription = null)
                }
            )
            Spacer(Modifier.width(8.dp))
        }
        item {
            if (!uiState.showHiddenChip) return@item
            FilterChip(
                selected = uiState.hiddenSelected,
                onClick = remember(onCheckedFileFilterTypeChange, uiState) {
                    { onCheckedFileFilterTypeChange(uiState.hiddenSelected, FileFilterType.Hidden) }
                },
                label = {
                    Text(AppStrings.ui_hide_arg0.format(uiState.hiddenCount.toString()))
                },
                leadingIcon = {
                    Icon(Icons.Outlined.VisibilityOff, contentDescription = null)
                }
            )
            Spacer(Modifier.width(8.dp))
        }
        // Keys come from chip.type, so filterFileTypes must not yield two chips with the same
        // type, because LazyRow rejects duplicate keys.
        itemsIndexed(
            items = uiState.chips,
            key = { _, chip -> chip.type }
        ) { index, item ->
            FilterChip(
                selected = item.selected,
                onClick = remember(onCheckedFileFilterTypeChange, uiState, item.type) {
                    { onCheckedFileFilterTypeChange(item.selected, item.type) }
                },
                label = {
                    Text("${item.label} [${item.count}]")
                }
            )
            // The last chip gets no trailing gap, while the fixed chips above always add one when
            // they are shown.
            if (index != uiState.chips.lastIndex) {
                Spacer(Modifier.width(8.dp))
            }
        }

    }
}
