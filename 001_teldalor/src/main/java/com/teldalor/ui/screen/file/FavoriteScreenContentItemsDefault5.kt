/*
 * Renders the favorite at one grid index as a FileFavoriteCard, and builds its four callback
 * objects from the shared state holders passed in at construction. The selection list and the
 * selection-mode flag are shared with those callbacks and are read here during composition, so a
 * change to either one recomposes the card.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.FileFavorite
import com.teldalor.ui.components.file.FileFavoriteCard
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope

/**
 * The caller supplies one instance per grid, and the instance is invoked once for each index
 * within the bounds of items.
 */
class FavoriteScreenContentItemsDefault5(
    private val items: List<FileFavorite>,
    private val selectedIds: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val fileState: FileState,
    private val navigator: AppNavigator,
    private val deviceState: DeviceState,
    private val networkState: NetworkState,
    private val fileFavoriteState: FileFavoriteState,
    private val isSelectionModeDelegate: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val favorite = this.items[index]
        // Reading the snapshot list during composition subscribes this card to selection changes.
        val isSelected = this.selectedIds.contains(favorite.id)
        // The callback is rebuilt only when one of the listed keys changes; otherwise the same
        // instance is reused across recompositions.
        val onClick = remember(favorite, this.scope, this.fileState, this.navigator, this.deviceState, this.networkState) {
            FavoriteCardAction1(favorite, this.scope, this.isSelectionModeDelegate, this.selectedIds, this.snackbarHostState, this.deviceState, this.networkState, this.fileState, this.navigator)
        }
        // Keyed on the favorite, so a different item at this index gets a fresh callback.
        val onRemove = remember(this.scope, this.fileFavoriteState, favorite) {
            FavoriteCardAction2(this.scope, this.fileFavoriteState, favorite)
        }
        val onTogglePersistence = remember(this.scope, this.fileFavoriteState, favorite) {
            FavoriteCardAction3(favorite, this.scope, this.snackbarHostState, this.fileFavoriteState)
        }
        // Only the favorite is used as a key, because selectedIds and the flag are mutable holders
        // that keep the same identity.
        val onSelectionToggle = remember(favorite) {
            FavoriteCardAction4(favorite, this.selectedIds, this.isSelectionModeDelegate)
        }
        // Reading isSelectionModeDelegate.value here recomposes the card whenever selection mode
        // flips.
        FileFavoriteCard(
            favorite = favorite,
            onClick = onClick,
            onRemove = onRemove,
            onTogglePersistence = onTogglePersistence,
            isSelectionMode = this.isSelectionModeDelegate.value,
            isSelected = isSelected,
            onSelectionToggle = onSelectionToggle
        )
    }
}
