package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.fileOperationKey
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

/**
 * One row of the listing: the entry and its [operationKey].
 */
data class FileListEntry(
    val file: FileSimpleInfo,
    val operationKey: String = file.fileOperationKey(),
)

/**
 * The content type every row of the listing shares.
 */
object FileListContentType

/**
 * Opens [item] the way [FileRecentState.openFileItem] does.
 */
internal suspend fun openFileItem(
    fileRecentState: FileRecentState,
    item: FileSimpleInfo,
    fileState: FileState,
    homeState: HomeState,
) = fileRecentState.openFileItem(item, fileState, homeState)
