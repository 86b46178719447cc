/*
 * Suspending wrapper that asks the favorite state to sync itself.
 */
package com.teldalor.ui.screen.file

import com.teldalor.ui.state.file.FileFavoriteState

internal suspend fun syncFavoriteState(fileFavoriteState: FileFavoriteState) {
    fileFavoriteState.sync()
}
