/*
 * Provides four Compose dialogs for a file-sharing screen: a file picker that returns the chosen
 * files on confirm, a replace-or-append prompt for when a new selection meets an existing share
 * list, a QR code viewer with selectable text, and a log viewer listing request paths for one
 * device. The picker keeps its selection in a snapshot list that starts from the initial state and
 * is rebuilt from each change the embedded selector region reports. The other three dialogs hold
 * no selection state; they render their arguments and pass button clicks to the caller's
 * callbacks.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.Device
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.components.model.StringListUiState
import com.seiko.imageloader.rememberImagePainter
import com.seiko.imageloader.model.ImageRequest
import strings.AppStrings

/**
 * Lets the user pick files and folders starting at openPath. The Cancel button and the dismiss
 * request both call onDismiss without reporting anything, so only the share button passes the
 * selection out.
 */
@Composable
fun FileShareSelectFilesDialog(
    openPath: String,
    initialSelectionUiState: FileSelectionUiState = FileSelectionUiState(),
    onDismiss: () -> Unit,
    onConfirm: (FileSelectionUiState) -> Unit,
) {
    // 使用 SnapshotStateList 包装初始值，将其转换为响应式状态列表
    val selectedFiles = remember(initialSelectionUiState) {
        // The remember key means the list is rebuilt from initialSelectionUiState when that
        // argument changes, dropping any picks made since.
        mutableStateListOf<FileSimpleInfo>().apply { addAll(initialSelectionUiState.files) }
    }
    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = {
            Text(AppStrings.ui_select_files_folders)
        },
        actions = {
            TextButton(
                onClick = onDismiss,
            ) {
                Text(AppStrings.ui_cancel)
            }
        },
        confirm = {
            val confirmAction = remember(onConfirm, selectedFiles) {
                { onConfirm(FileSelectionUiState(selectedFiles.toList())) }
            }
            TextButton(
                onClick = confirmAction,
                enabled = selectedFiles.isNotEmpty(),
            ) {
                // The share button is disabled while the list is empty. Its click gives onConfirm
                // a copy taken at click time, so later edits to selectedFiles cannot change what
                // was confirmed.
                Text(AppStrings.ui_share)
            }
        },
    ) {
        // The list is read here on every recomposition, so each change to it recomposes the region
        // with a fresh state copied from the current list.
        val selectionState = FileSelectionUiState(selectedFiles.toList())
        // onSelectedChange clears the list and then refills it, so the region must report the
        // complete new selection rather than only the items that were added or removed.
        FileSelectorEntryRegion(
            deskType = Local(),
            defaultPath = openPath,
            selected = selectionState,
            onSelectedChange = { newSelection: List<FileSimpleInfo> ->
                selectedFiles.clear()
                selectedFiles.addAll(newSelection)
            },
        )
    }
}

@Composable
fun FileShareMergeDialog(
    existingCount: Int,
    uniqueIncomingCount: Int,
    onReplace: () -> Unit,
    onAppend: () -> Unit,
    onCancel: () -> Unit,
) {
    // The empty dismiss handler means tapping outside the dialog or pressing back does nothing;
    // the user must choose Replace, Append or Cancel.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onReplace) {
                Text(AppStrings.ui_replace)
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCancel) {
                    Text(AppStrings.ui_cancel)
                }
                // Replace sits in the confirm slot, while Cancel and Append share the dismiss slot
                // in an 8dp-spaced row.
                TextButton(onClick = onAppend) {
                    Text(AppStrings.ui_append_data)
                }
            }
        },
        title = {
            Text(AppStrings.ui_share_list_conflict)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(AppStrings.ui_new_shared_file_detected)
                Spacer(modifier = Modifier.height(8.dp))
                // The counts are turned into strings and fill each text's single argument; for
                // example, existingCount 3 and uniqueIncomingCount 5 show 3 and 5.
                Text(AppStrings.ui_current_list_arg0_items.format(existingCount.toString()))
                Text(AppStrings.ui_new_selection_arg0_items.format(uniqueIncomingCount.toString()))
                Spacer(modifier = Modifier.height(8.dp))
                Text(AppStrings.ui_please_choose_how_handle_new_data)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    AppStrings.ui_replace_list_clear_current_share_list_use_new_selections,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    AppStrings.ui_append_files_append_only_files_that_do_not_exist,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    )
}

@Composable
fun FileShareQrCodeDialog(data: Pair<String, ImageRequest>, onDismiss: () -> Unit) {
    // The confirm and dismiss slots are empty, so the dialog closes only through onDismissRequest,
    // by tapping outside it or pressing back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // 这里没有确认按钮，所以留空
        },
        modifier = Modifier.padding(16.dp),
        dismissButton = {
        },
        text = {
            Column (
                horizontalAlignment = Alignment.CenterHorizontally,
            ){
                // data.second is loaded through the image loader's painter and drawn at 256dp,
                // with data.first shown beneath it as selectable text.
                Image(
                    painter = rememberImagePainter(data.second),
                    contentDescription = null,
                    modifier = Modifier.size(256.dp)
                )
                Spacer(
                    modifier = Modifier.height(8.dp)
                )
                // 选择容器
                SelectionContainer {
                    Text(data.first)
                }
            }
        },
    )
}

@Composable
fun FileShareDeviceLogDialog(
    device: Device,
    pathsUiState: StringListUiState,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(AppStrings.ui_confirm)
            }
        },
        title = {
            Text(AppStrings.ui_api_request_log_item_arg0per_item)
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                Text(AppStrings.ui_device_label_arg0.format(device.name))
                Spacer(modifier = Modifier.height(8.dp))
                Text(AppStrings.ui_device_id_arg0.format(device.id))
                Spacer(modifier = Modifier.height(8.dp))
                // This line shows how many paths were recorded, not the paths themselves; those
                // are listed below.
                Text(AppStrings.ui_request_path_arg0.format(pathsUiState.items.size.toString()))
                Spacer(modifier = Modifier.height(4.dp))
                val listState = rememberLazyListState()
                // 路径数量变化时滚动到最后一项
                LaunchedEffect(pathsUiState.items.size) {
                    // The effect restarts whenever the path count changes. The emptiness check
                    // avoids scrolling to lastIndex -1 when the list is empty.
                    if (pathsUiState.items.isNotEmpty()) {
                        listState.animateScrollToItem(pathsUiState.items.lastIndex)
                    }
                }
                // The list is capped at 200dp high, so a long log scrolls inside the dialog
                // instead of stretching it.
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 200.dp),
                    state = listState,
                ) {
                    // Putting the index in the key keeps keys unique when a path repeats; "/a"
                    // recorded twice gets the keys "0:/a" and "1:/a".
                    itemsIndexed(pathsUiState.items, key = { index, path ->
                        "$index:$path"
                    }) { _, path ->
                        Text(path)
                    }
                }
            }
        }
    )
}
