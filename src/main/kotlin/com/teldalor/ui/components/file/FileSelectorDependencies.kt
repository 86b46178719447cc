package com.teldalor.ui.components.file

import androidx.compose.runtime.staticCompositionLocalOf
import com.teldalor.db.FileFilter
import com.teldalor.ui.state.file.DrawerBookmark

/**
 * What the file selector dialogs offer beside the folders: the file-type filters and the drawer
 * bookmarks. The main screen provides it for every screen under it.
 */
data class FileSelectorDependencies(
    val fileTypeFilters: List<FileFilter>,
    val bookmarks: List<DrawerBookmark>,
)

val LocalFileSelectorDependencies = staticCompositionLocalOf { FileSelectorDependencies(emptyList(), emptyList()) }
