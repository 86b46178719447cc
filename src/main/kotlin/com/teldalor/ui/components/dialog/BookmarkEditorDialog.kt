/*
 * Shows a form dialog for creating or editing a bookmark's path, name and type, plus a folder
 * picker that it opens from the path field. BookmarkEditorDialog keeps every field and error flag
 * in remembered Compose state. Its confirm button checks that the name and path are not blank and
 * then passes trimmed values to onConfirm. While the folder icon's flag is set, PathSelectorDialog
 * is composed next to the alert dialog, and the folder it returns fills the path and, when the
 * name is empty, the name. PathSelectorDialog owns its own selection list and reports either the
 * whole list or its last entry, depending on which callback the caller supplies.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.file.FileSelectorConstraints
import com.teldalor.ui.components.file.FileSelectorEntryKind
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.menu.EditableExposedDropdownMenu
import com.teldalor.ui.components.model.FileFilterTypeListUiState
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.displayName
import com.teldalor.utils.PathUtils
import strings.AppStrings

@Composable
fun BookmarkEditorDialog(
    deskType: DiskBase,
    title: String,
    confirmText: String,
    initialName: String = "",
    initialPath: String = "",
    initialType: DrawerBookmarkType = DrawerBookmarkType.Custom,
    onDismiss: () -> Unit,
    onConfirm: (String,String,DrawerBookmarkType) -> Unit
) {
    // Each field state is keyed on its initial value, so when a caller passes a different initial
    // value the field resets and any typed text is discarded.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    val pathState = remember(initialPath) { mutableStateOf(initialPath) }
    val selectedTypeState = remember(initialType) { mutableStateOf(initialType) }
    // The error flags are set only by the confirm button and are cleared by editing the field or
    // by picking a folder, so errors never appear while the user is still typing.
    val nameErrorState = remember { mutableStateOf(false) }
    val pathErrorState = remember { mutableStateOf(false) }
    val showFileSelectorState = remember { mutableStateOf(false) }
    val types = remember { DrawerBookmarkType.entries }
    // Each bookmark type is mapped to its display label once, and the dropdown and the reverse
    // lookup below both read this map.
    val typeLabels = remember { types.associateWith { it.displayName() }  }


    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                nameErrorState.value = nameState.value.isBlank()
                pathErrorState.value = pathState.value.isBlank()
                if (!nameErrorState.value && !pathErrorState.value) {
                    // The callback runs only when both fields hold non-space text: a name of "
                    // Docs " arrives as "Docs", while "   " shows the error instead. The dialog
                    // never hides itself, so the caller must stop composing it in onConfirm or
                    // onDismiss.
                    onConfirm(
                        nameState.value.trim(),
                        pathState.value.trim(),
                        selectedTypeState.value
                    )
                }
            }) {
                Text(confirmText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(AppStrings.ui_cancel)
            }
        },
        title = {
            Text(title)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {


                // The path field is multi-line (singleLine = false), so long paths wrap instead of
                // scrolling.
                TextField(
                    value = pathState.value,
                    onValueChange = {
                        pathState.value = it
                        if (pathErrorState.value) pathErrorState.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_path) },
                    trailingIcon = {
                        IconButton(onClick = { showFileSelectorState.value = true }) {
                            Icon(Icons.Filled.FolderOpen, AppStrings.ui_select_folder)
                        }
                    },
                    isError = pathErrorState.value,
                    singleLine = false,
                )
                // The error text appears under the field only while its flag is true, and it
                // disappears on the next edit.
                if (pathErrorState.value) {
                    Text(
                        text = AppStrings.ui_please_enter_valid_path,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                TextField(
                    value = nameState.value,
                    onValueChange = {
                        nameState.value = it
                        if (nameErrorState.value) nameErrorState.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_name) },
                    isError = nameErrorState.value,
                    singleLine = true,
                )
                if (nameErrorState.value) {
                    Text(
                        text = AppStrings.ui_please_enter_bookmark_name,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Types without a display label fall back to their enum name
                val selectedLabel =
                    typeLabels[selectedTypeState.value] ?: selectedTypeState.value.name
                // The dropdown works with labels, so the choice is mapped back to the first type
                // whose label matches. A label that matches no type is ignored, and if two types
                // share a label, the earlier entry wins. readOnly limits input to picking from the
                // list.
                EditableExposedDropdownMenu(
                    StringListUiState(
                        types.map { typeLabels[it] ?: it.name }
                    ),
                    selectedLabel,
                    onValueChange = { label ->
                        types.firstOrNull { typeLabels[it] == label }?.let {
                            selectedTypeState.value = it
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { }
                )
            }
        }
    )
    // The picker is composed as a sibling of the AlertDialog and exists only while this flag is
    // true.
    if (showFileSelectorState.value) {
        // A blank or whitespace-only path opens the picker at the home path instead.
        val openPath = pathState.value.ifBlank { PathUtils.getHomePath() }

        PathSelectorDialog(
            deskType = deskType,
            openPath = openPath,
            onDismiss = { showFileSelectorState.value = false },
            onConfirm = { selected ->
                showFileSelectorState.value = false
                if (selected != null) {
                    // The flag is cleared before this check, so the picker closes even when
                    // nothing is returned, and a null selection leaves the fields unchanged.
                    pathState.value = selected.path
                    pathErrorState.value = false
                    // A name the user already typed is kept. Only an empty name is filled, taking
                    // the folder's name or, if that is blank, its full path.
                    if (nameState.value.isBlank()) {
                        nameState.value = selected.name.ifBlank { selected.path }
                        nameErrorState.value = false
                    }
                }
            }
        )
    }
}

/**
 * Folder picker built on FullSizeFileSelectorDialog. extraActions are placed before the Cancel
 * button, and onConfirmFiles, when given, takes precedence over onConfirm.
 */
@Composable
fun PathSelectorDialog(
    deskType: DiskBase,
    openPath: String,
    onDismiss: () -> Unit,
    initialDirectory: FileSimpleInfo? = null,
    extraActions: @Composable RowScope.() -> Unit = {},
    onConfirmFiles: ((List<FileSimpleInfo>) -> Unit)? = null,
    onConfirm: (FileSimpleInfo?) -> Unit = {}
) {
    // The constraints are remembered so the same instance is reused across recompositions. They
    // allow only directories and are passed as both the browse and picker constraints.
    val folderConstraints = remember {
        FileSelectorConstraints(
            selectableKinds = setOf(FileSelectorEntryKind.Directory)
        )
    }
    // The selection is held here and replaced whenever the entry region reports a change.
    val selected = remember { mutableStateOf<List<FileSimpleInfo>>(emptyList()) }

    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = {},
        actions = {
            extraActions()
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) }
        },
        confirm = {
            TextButton(
                onClick = {
                    if (onConfirmFiles != null) {
                        // When a list callback is supplied, it receives a copy of every selected
                        // entry and onConfirm is never called.
                        onConfirmFiles(selected.value.toList())
                    } else {
                        // Otherwise only the most recently added entry is reported. The button is
                        // disabled while the list is empty, so a click always has at least one
                        // entry to send.
                        onConfirm(selected.value.lastOrNull())
                    }
                },
                enabled = selected.value.isNotEmpty()
            ) {
                Text(AppStrings.ui_confirm)
            }
        }
    ) {
        // The filter shows folders only, and selectMode is true only when the single-entry
        // onConfirm path is in use.
        FileSelectorEntryRegion(
            deskType = deskType,
            defaultPath = openPath,
            selected = FileSelectionUiState(selected.value),
            onSelectedChange = { selected.value = it.toList() },
            filter = FileFilterTypeListUiState(listOf(FileFilterType.Folder)),
            selectMode = onConfirmFiles == null,
            constraints = folderConstraints,
            pickerConstraints = folderConstraints,
            initialDirectory = initialDirectory
        )
    }
}
