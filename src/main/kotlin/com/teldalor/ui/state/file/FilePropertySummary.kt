package com.teldalor.ui.state.file

/**
 * The properties of a selection: how many files and folders were picked, and, counted through
 * every folder below them, the files, folders and bytes they hold. [issues] names the paths that
 * could not be read.
 */
data class FilePropertySummary(
    val selectedFileCount: Int = 0,
    val selectedFolderCount: Int = 0,
    val fileCount: Long = 0,
    val folderCount: Long = 0,
    val totalSize: Long = 0,
    val issues: List<String> = emptyList(),
)
