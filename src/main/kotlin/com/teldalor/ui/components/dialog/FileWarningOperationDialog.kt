package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.state.file.FileOperation
import com.teldalor.ui.state.file.FileOperationType
import strings.AppStrings

/**
 * Asks, for each item of a copy or move that clashes with one at its destination, whether to
 * overwrite, skip or keep both. [onDismiss] goes on with the answers; [onCancel] drops the whole
 * operation.
 */
@Composable
fun FileWarningOperationDialog(
    files: List<FileOperation>,
    onConflictPolicyChange: (FileOperation, FileOperationType) -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
) {
    val itemContent = remember(files, onConflictPolicyChange) {
        FileWarningOperationItemContent(files, files, onConflictPolicyChange)
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(AppStrings.ui_file_conflict_arg0.format(files.size.toString())) },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                itemsIndexed(files, key = { _, operation -> operation.src.path }) { index, _ ->
                    itemContent(this, index)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_confirm) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(AppStrings.ui_cancel) } },
    )
}

/**
 * The item being copied or moved.
 */
@Composable
internal fun FileWarningSourceCard(operation: FileOperation) {
    FileWarningCard(AppStrings.ui_source, operation.src)
}

/**
 * The item already at the destination.
 */
@Composable
internal fun FileWarningDestinationCard(operation: FileOperation) {
    FileWarningCard(AppStrings.ui_target, operation.dest)
}

@Composable
private fun FileWarningCard(label: String, file: FileSimpleInfo) {
    ListItem(
        overlineContent = { Text(label) },
        headlineContent = { Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                listOfNotNull(
                    file.path,
                    file.size.takeIf { !file.isDirectory }?.formatFileSize(),
                    file.updatedDate.takeIf { it > 0 }?.timestampToYMDHM(),
                ).joinToString("\n"),
            )
        },
        leadingContent = {
            Icon(if (file.isDirectory) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null)
        },
    )
}
