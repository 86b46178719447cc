package com.teldalor.ui.screen.main

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileFavoriteState

/**
 * Toggles favorites for a selection as a group: if every file is already favorited, all are
 * removed; otherwise only the missing ones are added.
 */
private suspend fun favoriteFilesCoroutine(fileFavoriteState: FileFavoriteState,
                                   selectedFilesSnapshot: List<FileSimpleInfo>) {
    val favorites = fileFavoriteState.currentFavorites.value
    // An empty snapshot counts as all favorited, so it reaches the remove branch, which then does
    // nothing.
    val allFavorited = selectedFilesSnapshot.all { it.path in favorites }
    if (allFavorited) {
        selectedFilesSnapshot.forEach {
            fileFavoriteState.removeFavorite(it)
        }
    } else {
        selectedFilesSnapshot.forEach { file ->
            if (file.path !in favorites) {
                fileFavoriteState.addFavorite(file)
            }
        }
    }
}
