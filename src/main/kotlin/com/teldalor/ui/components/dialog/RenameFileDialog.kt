/*
 * Shows a rename dialog for the file selected in HomeState while its rename flag is on, reading
 * both values from Koin-injected state flows. The text dialog's result first clears the flag. Then
 * either the selection is cleared or the rename runs in a coroutine.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.teldalor.ui.screen.file.RenameFileAction
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The rename dialog of the entry [HomeState.fileInfo], shown while [HomeState.renameFile] is set.
 * Confirming renames it (an error goes to [snackbarHostState]); both ways close the dialog.
 */
@Composable
fun RenameFileDialog(snackbarHostState: SnackbarHostState) {
    val homeState = koinInject<HomeState>()
    val fileState = koinInject<FileState>()
    val fileFilterState = koinInject<FileFilterState>()
    val renameFile = homeState.renameFile.collectAsState()
    val fileInfo = homeState.fileInfo.collectAsState()
    val scope = rememberCoroutineScope()
    val info = fileInfo.value
    // Nothing is drawn unless the flag is set and a file is selected. A set flag with no selected
    // file shows no dialog.
    if (!renameFile.value || info == null) return
    TextFieldDialog(
        title = AppStrings.ui_rename,
        label = AppStrings.ui_name,
        initialValue = info.name,
        valueCheckOrNull = { if (it.isBlank()) AppStrings.ui_rename_invalid_name else null },
    ) { newName ->
        homeState.updateRenameFile(false)
        // TextFieldDialog reports an empty text on cancel. An unchanged name needs no rename
        // either. In both cases the selected file is simply forgotten.
        if (newName.isEmpty() || newName == info.name) {
            homeState.updateFileInfo(null)
        } else {
            scope.launch {
                // The action receives the fileInfo State object itself rather than the captured
                // info value.
                RenameFileAction(fileState, newName, fileInfo, fileFilterState, homeState, snackbarHostState)()
            }
        }
    }
}
