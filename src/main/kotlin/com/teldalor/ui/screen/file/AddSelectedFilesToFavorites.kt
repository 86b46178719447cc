/*
 * Adds the selected files to the favorites, skipping any whose protocol, protocol id and path
 * match a stored favorite. It then syncs the favorite state and reports the outcome in a snackbar.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.db.FileFavorite
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileFavoriteState
import strings.AppStrings

internal suspend fun addSelectedFilesToFavorites(
    fileFavoriteState: FileFavoriteState,
    selectedFiles: List<FileSimpleInfo>,
    snackbarHostState: SnackbarHostState,
) {
    val existingKeys = fileFavoriteState.favorites.map { buildFavoriteKey(it.protocol, it.protocolId, it.path) }.toSet()
    // Only matches against favorites stored before this call are dropped, so repeats inside
    // selectedFiles itself all pass through.
    val newFiles = selectedFiles.filter { buildFavoriteKey(it.protocol, it.protocolId, it.path) !in existingKeys }
    val skippedCount = selectedFiles.size - newFiles.size
    if (newFiles.isEmpty()) {
        showLatestSnackbar(snackbarHostState, AppStrings.ui_selected_item_already_your_collection)
        return
    }
    newFiles.forEach { fileFavoriteState.addFavorite(it) }
    fileFavoriteState.sync()
    val message = if (skippedCount > 0) {
        // Example: 5 selected with 2 already stored gives 3 added and 2 skipped.
        AppStrings.ui_arg0_items_added_arg1_items_already_exist.format(newFiles.size.toString(), skippedCount.toString())
    } else {
        AppStrings.ui_added_favorites
    }
    showLatestSnackbar(snackbarHostState, message)
}

private fun buildFavoriteKey(protocol: FileProtocol, protocolId: String?, path: String): String {
    // A null protocolId becomes empty, so null and empty ids yield the same key.
    return "${protocol.name}:${protocolId.orEmpty()}:$path"
}
