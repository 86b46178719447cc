/*
 * Toggles favorites for a snapshot of selected files. If every file is already a favorite, all of
 * them are removed; otherwise only the missing ones are added.
 */
package com.teldalor.ui.screen.main

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileFavoriteState

internal class HomeBottomBarFavoriteJob(
    private val fileFavoriteState: FileFavoriteState,
    private val selectedFilesSnapshot: List<FileSimpleInfo>,
) {
    suspend operator fun invoke() {
        val currentFavorites = fileFavoriteState.currentFavorites.value
        // An empty snapshot passes all(), and then nothing is removed.
        if (selectedFilesSnapshot.all { currentFavorites.contains(it.path) }) {
            selectedFilesSnapshot.forEach { fileFavoriteState.removeFavorite(it) }
        } else {
            selectedFilesSnapshot.forEach { file ->
                if (!currentFavorites.contains(file.path)) {
                    fileFavoriteState.addFavorite(file)
                }
            }
        }
    }
}
