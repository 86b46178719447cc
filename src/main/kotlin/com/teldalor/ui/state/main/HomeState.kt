package com.teldalor.ui.state.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo

/**
 * The home screen's selection: the entries ticked in the current listing.
 */
class HomeState {
    val checkedFileSimpleInfo: SnapshotStateList<FileSimpleInfo> = mutableStateListOf()

    fun clearCheckedFiles() {
        checkedFileSimpleInfo.clear()
    }
}
