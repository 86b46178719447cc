/*
 * Renders one row of a lazy file list as a Material3 ListItem. An instance is built once with the
 * shared list state and then invoked per index from a LazyItemScope. The row caches its formatted
 * size and date, and takes its selected look from membership in checkedFiles. The click handler,
 * drag source and the leading and trailing slots all receive the same checkedFiles, fileShareState
 * and selectFileType objects. As a result, each part works on one shared selection rather than
 * per-row copies.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToSyncDate
import com.teldalor.ui.components.file.fileDragSource
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState

import kotlinx.coroutines.CoroutineScope

import strings.AppStrings

/**
 * The row content is read from items by index, while files is handed on only to the trailing slot.
 */
class FileShareItemContent(
    private val items: List<FileSimpleInfo>,
    private val checkedFiles: SnapshotStateList<FileSimpleInfo>,
    private val fileShareState: FileShareState,
    private val fileState: FileState,
    private val selectFileType: MutableState<FileCategoryType?>,
    private val files: SnapshotStateList<FileSimpleInfo>,
    private val scope: CoroutineScope,
    private val sheetSnackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must come from a lazy list sized to items; an index outside that range throws
        // IndexOutOfBoundsException here.
        val item = items[index]
        // Directories show their size as a count formatted into ui_arg0_items (size 3 becomes
        // format("3")), while files go through formatFileSize. The result is recomputed only when
        // size or isDirectory changes.
        val fileSize = remember(item.size, item.isDirectory) {
            if (item.isDirectory) {
                AppStrings.ui_arg0_items.format(item.size.toString())
            } else {
                item.size.formatFileSize()
            }
        }
        // The createdDate timestamp is converted once per distinct value, instead of on every
        // recomposition.
        val lastModified = remember(item.createdDate) {
            item.createdDate.timestampToSyncDate()
        }
        // Calling contains on a SnapshotStateList during composition records a state read, so this
        // row recomposes whenever checkedFiles changes.
        val isSelected = item in checkedFiles
        ListItem(
            headlineContent = {
                FileShareItemHeadline(item)
            },
            modifier = Modifier
                .fileDragSource(
                    item = item,
                    fileShareStateCallback = remember(fileShareState) {
                        // Remembering the wrapper keeps the same callback instance across
                        // recompositions until fileShareState becomes a different object.
                        FileShareStateCallback(fileShareState)
                    },
                    fileStateCallback = remember(fileState) {
                        FileStateCallback(fileState)
                    },
                    null
                )
                .clickable(
                    onClick = remember(checkedFiles, fileShareState, item) {
                        // The click handler is rebuilt only when checkedFiles, fileShareState or
                        // item changes; otherwise the cached instance is reused.
                        FileShareItemClick(
                            item = item,
                            checkedFiles = checkedFiles,
                            fileShareState = fileShareState,
                            selectFileType = selectFileType
                        )
                    }
                ),
            supportingContent = {
                FileShareItemSupporting(
                    item = item,
                    fileSize = fileSize,
                    lastModified = lastModified
                )
            },
            leadingContent = {
                FileShareItemLeading(
                    isSelected = isSelected,
                    selectedItems = checkedFiles,
                    fileShareState = fileShareState,
                    item = item,
                    selectedFileType = selectFileType
                )
            },
            trailingContent = {
                FileShareItemTrailing(
                    items = files,
                    scope = scope,
                    selectedItems = checkedFiles,
                    fileShareState = fileShareState,
                    item = item,
                    snackbarHostState = sheetSnackbarHostState,
                    selectedFileType = selectFileType
                )
            }
        )
    }
}
