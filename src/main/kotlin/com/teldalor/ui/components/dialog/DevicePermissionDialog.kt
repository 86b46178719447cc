/*
 * Shows a Compose dialog for adding or editing a device permission, made up of a path and an
 * optional comment. DevicePermissionEditDialog holds the form state and opens
 * DevicePermissionPathSelectorDialog when the folder icon is tapped. The selector returns its
 * chosen folder through onPathChanged, which updates selectedPath, and through onConfirm, which
 * updates the path field. Save hands path and comment to onSave and then calls onDismiss, so
 * callers need not close the dialog themselves.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.db.DevicePermission
import com.teldalor.localization.getLocalizedComment
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.model.FileFilterTypeListUiState
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.utils.PathUtils
import strings.AppStrings

@Composable
fun DevicePermissionEditDialog(
    initialPermission: DevicePermission?,
    onDismiss: () -> Unit,
    onSave: (path: String, comment: String?) -> Unit
) {
    // Every field is keyed on the permission id, or -1 for a new entry, so opening the dialog for
    // a different permission resets the form. rememberSaveable also keeps the values across
    // recreation. A new entry starts at the home path.
    var path by rememberSaveable(initialPermission?.id ?: -1L) { mutableStateOf(initialPermission?.path ?: PathUtils.getHomePath()) }
    // The field shows the localized form of the stored comment; the save handler compares against
    // this same form to tell whether the user edited it.
    var comment by rememberSaveable(initialPermission?.id ?: -1L) { mutableStateOf(initialPermission?.getLocalizedComment() ?: "") }
    var showFileSelector by rememberSaveable(initialPermission?.id ?: -1L) { mutableStateOf(false) }
    // This is kept apart from path: it holds the last folder confirmed in the selector, not typed
    // text. For a new permission it starts empty, which makes the selector fall back to the home
    // path.
    var selectedPath by rememberSaveable(initialPermission?.id ?: -1L) { mutableStateOf(initialPermission?.path ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (initialPermission == null) AppStrings.ui_add_new_permissions else AppStrings.ui_edit_permission)
        },
        text = {
            Column {
                // An empty path both marks this field as an error and disables Save, so a
                // permission can never be saved without a path.
                TextField(
                    value = path,
                    onValueChange = {
                        path = it
                    },
                    label = { Text(AppStrings.ui_path, color = Color.Red) },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    leadingIcon = {
                        IconButton(onClick = { showFileSelector = true }) {
                            Icon(Icons.Default.Folder, contentDescription = AppStrings.ui_select_folder)
                        }
                    },
                    trailingIcon = {
                        if (path.isNotEmpty()) {
                        IconButton(onClick = { path = ""  }) {
                            Icon(Icons.Default.Clear, contentDescription = AppStrings.ui_clear)
                        }
                    }
                    },
                    isError = path.isEmpty(),
                    singleLine = true
                )

                TextField(
                    value = comment,
                    onValueChange = { comment = it },
                    label = { Text(AppStrings.ui_comment) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    trailingIcon = {
                        if (comment.isNotEmpty()) {
                            IconButton(onClick = { comment = ""  }) {
                                Icon(Icons.Default.Clear, contentDescription = AppStrings.ui_clear)
                            }
                        }
                    },
                    maxLines = 3
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // An unchanged localized comment keeps the stored raw comment
                    if (initialPermission != null && (comment == (initialPermission.getLocalizedComment() ?: ""))) {
                        // The stored comment is passed through as it is, null included, instead of
                        // the displayed text.
                        onSave(path, initialPermission.comment)
                    } else {
                        // Clearing the field sends null rather than an empty string, so a blank
                        // comment is saved as no comment.
                        onSave(path, comment.ifEmpty { null })
                    }
                    onDismiss()
                },
                enabled = path.isNotEmpty()
            ) {
                Text(AppStrings.ui_save)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) }
        }
    )

    // The selector is drawn as a second dialog over this one while the flag is set; confirming and
    // dismissing both clear the flag.
    if (showFileSelector) {
        // On confirm, selectedPath is updated before path, so reopening the selector starts at the
        // confirmed folder even if the text field was edited afterwards.
        DevicePermissionPathSelectorDialog(
            selectedPath = selectedPath,
            onPathChanged = {  selectedPath = it },
            onConfirm = {
                path = it
                showFileSelector = false
            },
            onDismiss = { showFileSelector = false },
        )
    }
}

@Composable
private fun DevicePermissionPathSelectorDialog(
    selectedPath: String,
    onPathChanged: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Проверяем, что selectedPath не пустой, иначе используем стартовую папку
    var currentPath by remember(selectedPath) { mutableStateOf(selectedPath.ifEmpty { PathUtils.getHomePath() }) }
    // Both local states are keyed on selectedPath and reset when the parent passes a new value.
    // onSelectedChange keeps only the last entry of the list, so the selection holds at most one
    // folder. Deselecting everything sets it to null.
    var selectedFolderPath by remember(selectedPath) { mutableStateOf<String?>(selectedPath.takeIf { it.isNotEmpty() }) }
    // currentPath starts at the home path when selectedPath is empty, so Confirm stays enabled
    // unless no folder is selected and the browsed path is blank. If a user browses to /a/b
    // without selecting anything, Confirm returns /a/b. With /a/b/c selected, it returns /a/b/c
    // instead.
    val confirmEnabled = selectedFolderPath != null || currentPath.isNotBlank()
    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = { Text(AppStrings.ui_select_folder) },
        confirm = {
            TextButton(
                onClick = {
                    val path = selectedFolderPath ?: currentPath
                    onPathChanged(path)
                    onConfirm(path)
                },
                enabled = confirmEnabled
            ) { Text(AppStrings.ui_confirm) }
        },
        actions = {
            TextButton(
                onClick = onDismiss
            ) { Text(AppStrings.ui_cancel) }
        }
    ) {
        // The selector only picks folders, one at a time.
        FileSelectorEntryRegion(
            deskType = Local(),
            defaultPath = currentPath,
            selected = FileSelectionUiState(
                files = selectedFolderPath?.takeIf { it.isNotEmpty() }?.let { path ->
                    listOf(
                        FileSimpleInfo.pathFileSimpleInfo(path).copy(isSelected = true)
                    )
                } ?: emptyList()
            ),
            onSelectedChange = { files ->
                selectedFolderPath = files.lastOrNull()?.path
            },
            onPathChange = { newPath ->
                currentPath = newPath
            },
            filter = FileFilterTypeListUiState(
                listOf(FileFilterType.Folder)
            ),
            selectMode = true
        )
    }
}
