package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

class FileShareScreen : AppScreenRoute {

    // region UI

    @Composable
    @Suppress("CyclomaticComplexMethod")
    private fun ColumnScope.shareSheetContent(
        fileShareState: FileShareState,
        fileState: FileState,
        fileShareType: MutableState<FileShareType>,
        deviceState: DeviceState,
        scope: CoroutineScope,
        selectFileType: MutableState<FileShareType>,
        files: SnapshotStateList<FileState>,
        checkedFiles: SnapshotStateList<FileState>,
        sheetSnackbarHostState: SnackbarHostState,
        snackbarHostState: SnackbarHostState,
        showBottomSheet: MutableState<Boolean>,
        isFileShareReady: Boolean,
        curLinkDevice: MutableState<DeviceState?>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        curDevice: MutableState<DeviceState?>,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                Column {
                    Text(text = AppStrings.ui_share_list_arg0.format(files.size.toString()))
                    if (isFileShareReady) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = AppStrings.ui_please_select_file_folder_you_want_share,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The weight pushes the share icon and button to the end of the row.
                Spacer(modifier = Modifier.weight(1f))
                if (checkedFiles.isNotEmpty()) {
                    // The click lambda is cached and rebuilt only when a key changes.
                    // selectFileType is a MutableState holder, so its current value is still read
                    // at click time.
                    val onIconClick = remember(files, scope, checkedFiles, fileShareState) {
                        { iconButtonClick(checkedFiles, scope, files, sheetSnackbarHostState, fileShareState, selectFileType) }
                    }
                    IconButton(onClick = onIconClick) { shareIcon() }
                }
                if (isFileShareReady) {
                    // The button is disabled only for SYSTEM sharing with nothing checked; other
                    // share types stay enabled even when no file is checked.
                    val canShareSystem = shareTypeOf(fileShareType) != FileShareType.SYSTEM ||
                        checkedFiles.isNotEmpty()
                    // fileShareType, curLinkDevice, isHideFile, isAllowUpload and curDevice are
                    // passed as MutableState holders, so a cached lambda still reads their latest
                    // values when clicked.
                    val onShareClick = remember(fileShareState, deviceState, checkedFiles, scope) {
                        {
                            buttonClick(
                                fileShareState, deviceState, scope, fileShareType, curLinkDevice,
                                isHideFile, isAllowUpload, curDevice, checkedFiles, snackbarHostState, showBottomSheet,
                            )
                        }
                    }
                    Button(onClick = onShareClick, enabled = canShareSystem) { shareButtonLabel(fileShareType) }
                }
            }
            if (files.isNotEmpty()) {
                // Both pieces are passed as slots so selectionLayout decides their placement.
                // optionChips takes the Modifier it is given.
                val selectionButtons: @Composable () -> Unit = {
                    selectionButtonsContent(fileShareState, files, checkedFiles, selectFileType)
                }
                val optionChips: @Composable (Modifier) -> Unit = { modifier ->
                    optionChipsContent(isFileShareReady, fileShareType, isHideFile, isAllowUpload, modifier)
                }
                // BoxWithConstraints exposes the available width to selectionLayout.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                    selectionLayout(selectionButtons, optionChips)
                }
            } else {
                // With no files, this keeps the same 16dp gap above the list that the padded box
                // gives otherwise.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // This host shows messages inside the sheet. The share button reports through
        // snackbarHostState instead.
        SnackbarHost(hostState = sheetSnackbarHostState, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))

        // Remembering the list builder hands LazyColumn the same lambda across recompositions.
        // `this` is the LazyListScope receiver.
        val listContent: LazyListScope.() -> Unit = remember(files, checkedFiles, fileShareState, fileState, scope) {
            {
                lazyListContent(files, checkedFiles, fileShareState, fileState, selectFileType, scope, sheetSnackbarHostState, this)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxWidth(), content = listContent)
    }

    // endregion UI
}
