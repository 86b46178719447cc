package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.screen.main.BatchFileInfoLoader
import com.teldalor.ui.state.file.FilePropertySummary
import com.teldalor.ui.state.file.FileState
import org.koin.compose.koinInject
import strings.AppStrings

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(110.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The properties of [files]: for one entry its name, path, size and dates; for all of them the
 * counts and total size found by walking every folder below them, growing while the walk runs.
 */
@Composable
fun FileInfoDialog(files: List<FileSimpleInfo>, onDismiss: () -> Unit) {
    val fileState = koinInject<FileState>()
    val errorText = remember(files) { mutableStateOf("") }
    val propertySummary = remember(files) { mutableStateOf<FilePropertySummary?>(null) }
    val isTraversing = remember(files) { mutableStateOf(false) }
    LaunchedEffect(files) {
        BatchFileInfoLoader(
            selectedFileCount = files.count { !it.isDirectory },
            selectedFolderCount = files.count { it.isDirectory },
            fileInfos = files,
            fileState = fileState,
            errorText = errorText,
            propertySummary = propertySummary,
            isTraversing = isTraversing,
        )()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_file_information) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).testTag("file-info")) {
                files.singleOrNull()?.let { file ->
                    InfoRow(AppStrings.ui_name, file.name)
                    InfoRow(AppStrings.ui_path, file.path)
                    InfoRow(AppStrings.ui_modified, file.updatedDate.timestampToYMDHM())
                    if (file.createdDate > 0) InfoRow(AppStrings.ui_created, file.createdDate.timestampToYMDHM())
                }
                propertySummary.value?.let { summary ->
                    InfoRow(
                        AppStrings.ui_selected_arg0.format(files.size.toString()),
                        AppStrings.ui_files_arg0_folders_arg1.format(
                            summary.selectedFileCount.toString(), summary.selectedFolderCount.toString(),
                        ),
                    )
                    InfoRow(
                        AppStrings.ui_size,
                        summary.totalSize.formatFileSize() + "  (" + AppStrings.ui_files_arg0_folders_arg1.format(
                            summary.fileCount.toString(), summary.folderCount.toString(),
                        ) + ")",
                    )
                    if (summary.issues.isNotEmpty()) {
                        Text(AppStrings.ui_unreadable_paths, color = MaterialTheme.colorScheme.error)
                        summary.issues.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (isTraversing.value) {
                    Spacer(Modifier.size(8.dp))
                    CircularProgressIndicator(Modifier.size(24.dp))
                }
                if (errorText.value.isNotEmpty()) Text(errorText.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_close) } },
    )
}
