package com.teldalor.ui.state.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.awt.Desktop
import java.io.File

/**
 * The home screen's selection ([checkedFileSimpleInfo]), the entry its dialogs act on
 * ([fileInfo], shown by the properties dialog while [viewFile], renamed while [renameFile]) and
 * the entry highlighted after opening a file's location ([highlightPath]).
 */
class HomeState(private val fileState: FileState) {
    val checkedFileSimpleInfo: SnapshotStateList<FileSimpleInfo> = mutableStateListOf()

    private val _fileInfo = MutableStateFlow<FileSimpleInfo?>(null)
    val fileInfo: StateFlow<FileSimpleInfo?> = _fileInfo.asStateFlow()

    private val _viewFile = MutableStateFlow(false)
    val viewFile: StateFlow<Boolean> = _viewFile.asStateFlow()

    private val _renameFile = MutableStateFlow(false)
    val renameFile: StateFlow<Boolean> = _renameFile.asStateFlow()

    private val _highlightPath = MutableStateFlow<String?>(null)
    val highlightPath: StateFlow<String?> = _highlightPath.asStateFlow()

    fun clearCheckedFiles() {
        checkedFileSimpleInfo.clear()
    }

    fun updateFileInfo(item: FileSimpleInfo?) {
        _fileInfo.value = item
    }

    fun updateViewFile(value: Boolean) {
        _viewFile.value = value
    }

    fun updateRenameFile(value: Boolean) {
        _renameFile.value = value
    }

    /**
     * Drops the highlight left by [openPathWithHighlight].
     */
    fun clearAutoHighlightIfNeeded() {
        _highlightPath.value = null
    }

    /**
     * Opens the folder holding [path] and highlights the entry at [path] in it.
     */
    suspend fun openPathWithHighlight(path: String) {
        val file = File(path)
        fileState.updatePath(file.parent ?: path)
        _highlightPath.value = path
    }

    /**
     * Opens the local file [item] with the system's program for it.
     */
    fun openFile(item: FileSimpleInfo) {
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(File(item.path))
            }
        }
    }
}
