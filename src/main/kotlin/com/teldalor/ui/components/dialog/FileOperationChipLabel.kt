package com.teldalor.ui.components.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.teldalor.ui.state.file.FileOperation
import com.teldalor.ui.state.file.FileOperationType
import strings.AppStrings

/**
 * Label for one chip, chosen from the operation type and whether both ends are folders.
 */
@Composable
internal fun FileOperationChipLabel(
    file: FileOperation,
    operationType: FileOperationType
) {
        // Folder wording is used only when both source and destination are directories; a file
        // replacing a folder, or the reverse, falls back to the file labels.
        val text = if (file.dest.isDirectory && file.src.isDirectory) {
            when (operationType) {
                FileOperationType.Replace -> AppStrings.ui_overwrite_folder
                FileOperationType.Jump -> AppStrings.ui_skip_folder
                FileOperationType.Reserve -> AppStrings.ui_keep_folder
            }
        } else {
            when (operationType) {
                FileOperationType.Replace -> AppStrings.ui_overwrite_file
                FileOperationType.Jump -> AppStrings.ui_skip_files
                FileOperationType.Reserve -> AppStrings.ui_keep_files
            }
        }
        Text(text = text)
    }
