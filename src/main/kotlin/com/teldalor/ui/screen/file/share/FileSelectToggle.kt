/*
 * Shows a per-file toggle button whose icon is a checkbox while selected and the file's own icon
 * otherwise. Toggling on or off makes the same call, leaving the selection change to
 * FileShareScreen.toggleFileSelection.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.file.FileIcon
import com.teldalor.ui.state.file.FileShareState

@Composable
internal fun FileSelectToggle(
    isSelected: Boolean,
    checkedFiles: SnapshotStateList<FileSimpleInfo>,
    fileShareState: FileShareState,
    file: FileSimpleInfo,
    selectFileType: MutableState<Int>
) {
    // The Boolean from IconToggleButton is discarded, and the button's state comes from
    // isSelected, so what it shows changes only when the caller passes a new isSelected.
    val onCheckedChange = remember(checkedFiles, fileShareState, file) {
        { _: Boolean -> FileShareScreen.toggleFileSelection(checkedFiles, fileShareState, selectFileType, file) }
    }
    IconToggleButton(onCheckedChange = onCheckedChange, checked = isSelected) {
        if (isSelected) {
            Icon(Icons.Default.CheckBox, null)
        } else {
            FileIcon(file)
        }
    }
}
