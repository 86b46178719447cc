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
import java.util.logging.Level
import java.util.logging.Logger
import strings.AppStrings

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

    // ---- The file clipboard (copy / move, then paste into a folder) ----

    private val _isPasteCopyFile = MutableStateFlow(false)

    /** Whether the ticked entries wait to be copied into a folder. */
    val isPasteCopyFile: StateFlow<Boolean> = _isPasteCopyFile.asStateFlow()

    private val _isPasteMoveFile = MutableStateFlow(false)

    /** Whether the ticked entries wait to be moved into a folder. */
    val isPasteMoveFile: StateFlow<Boolean> = _isPasteMoveFile.asStateFlow()

    /**
     * Marks the ticked entries to be copied; they stay ticked until pasted or cancelled.
     */
    fun copyFile() {
        _isPasteMoveFile.value = false
        _isPasteCopyFile.value = checkedFileSimpleInfo.isNotEmpty()
    }

    /**
     * Marks the ticked entries to be moved.
     */
    fun moveFile() {
        _isPasteCopyFile.value = false
        _isPasteMoveFile.value = checkedFileSimpleInfo.isNotEmpty()
    }

    fun cancelCopyFile() {
        _isPasteCopyFile.value = false
    }

    fun cancelMoveFile() {
        _isPasteMoveFile.value = false
    }

    /**
     * Ticks [item] alone and marks it to be copied.
     */
    fun markItemToCopy(item: FileSimpleInfo) {
        clearCheckedFiles()
        checkedFileSimpleInfo.add(item)
        copyFile()
    }

    /**
     * Ticks [item] alone and marks it to be moved.
     */
    fun markItemToMove(item: FileSimpleInfo) {
        clearCheckedFiles()
        checkedFileSimpleInfo.add(item)
        moveFile()
    }

    /**
     * Copies the marked entries into the folder [target] as tasks, then clears the marks.
     */
    suspend fun pasteCopyFile(target: FileSimpleInfo) {
        val files = checkedFileSimpleInfo.toList()
        cancelCopyFile()
        clearCheckedFiles()
        fileState.transferFiles(files, target.path, TaskType.Copy, targetProtocol = target.protocol, targetProtocolId = target.protocolId)
    }

    /**
     * Moves the marked entries into the folder [targetPath] as tasks, then clears the marks.
     */
    suspend fun pasteMoveFile(targetPath: String) {
        val files = checkedFileSimpleInfo.toList()
        cancelMoveFile()
        clearCheckedFiles()
        fileState.transferFiles(files, targetPath, TaskType.Move)
    }

    /**
     * Pastes the marked copy into the folder [item]; a file or a marked entry is no target.
     */
    suspend fun tryPasteCopyItem(item: FileSimpleInfo) {
        if (item.isDirectory && checkedFileSimpleInfo.none { it.path == item.path }) pasteCopyFile(item)
    }

    /**
     * Pastes the marked move into the folder [item]; a file or a marked entry is no target.
     */
    suspend fun tryPasteMoveItem(item: FileSimpleInfo) {
        if (item.isDirectory && checkedFileSimpleInfo.none { it.path == item.path }) {
            val files = checkedFileSimpleInfo.toList()
            cancelMoveFile()
            clearCheckedFiles()
            fileState.transferFiles(files, item.path, TaskType.Move, targetProtocol = item.protocol, targetProtocolId = item.protocolId)
        }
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
     * Opens the local file [item] with the system's program for it. When it can't be opened, the
     * error is logged, which [com.teldalor.notification.ErrorLogReporter] shows as a notification.
     */
    fun openFile(item: FileSimpleInfo) {
        runCatching {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw UnsupportedOperationException(AppStrings.ui_no_program_opens_files)
            }
            Desktop.getDesktop().open(File(item.path))
        }.onFailure {
            Logger.getLogger(HomeState::class.java.name).log(Level.SEVERE, AppStrings.ui_cannot_open_file_arg0.format(item.path), it)
        }
    }
}
