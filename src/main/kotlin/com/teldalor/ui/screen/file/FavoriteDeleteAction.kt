/*
 * Bundles one favorite with a coroutine scope, a snackbar host and the favorite state as a
 * no-argument callback, so that a delete click passes all four to confirmDelete.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import com.teldalor.db.FileFavorite
import com.teldalor.ui.state.file.FileFavoriteState
import kotlinx.coroutines.CoroutineScope

internal class FavoriteDeleteAction(
    private val favorite: FileFavorite,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val fileFavoriteState: FileFavoriteState,
): () -> Unit {
    override fun invoke() =
        confirmDelete(scope, snackbarHostState, fileFavoriteState, favorite)
}
