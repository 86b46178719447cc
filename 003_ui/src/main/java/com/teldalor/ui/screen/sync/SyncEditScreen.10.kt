package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.SyncTask
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import strings.AppStrings

class SyncEditScreen : AppScreenRoute {

    @Composable
    private fun LazyGridItemScope.BackupSwitchItem(
        backupDelegate: MutableState<Boolean>,
        editingTask: SyncTask,
        enabledDelegate: MutableState<Boolean>,
    ) {
        SyncSwitchRow(
            AppStrings.ui_storage_backup,
            backupValue(backupDelegate),
            { checked: Boolean -> onBackupChecked(editingTask, backupDelegate, enabledDelegate, checked) },
            description = AppStrings.ui_storage_keep_history,
        )
    }

    // Makes the item fill the whole grid row.
    private fun LazyGridItemSpanScope.fullLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    @Composable
    private fun DestinationNetworkName(networkState: NetworkState, destination: StorageDestination) {
        // With no network entry carrying the destination's id, the "does not exist" text is shown.
        // If several entries share the id, the first one is used.
        val entry = networkState.entries.firstOrNull { it.id == destination.networkEntryId }
        Text(entry?.network?.name ?: AppStrings.ui_target_network_disk_does_not_exist)
    }

    @Composable
    private fun DestinationPath(destination: StorageDestination) {
        Text(destination.path)
    }

    // Moves the destination to the front of the list.
    private fun moveDestinationToTop(
        destination: StorageDestination,
        destinations: List<StorageDestination>,
        destinationsJsonDelegate: MutableState<String>,
    ) {
        // The destinations are kept in state as a JSON string, so each edit encodes the whole list
        // again. The destination goes first and the rest keep their old order: [A, B, C] with C
        // gives [C, A, B]. minus drops only the first equal element, so a duplicate of it stays
        // further down.
        setDestinationsJson(
            destinationsJsonDelegate,
            Json.encodeToString(listOf(destination) + (destinations - destination)),
        )
    }

    private fun removeDestination(
        destinations: List<StorageDestination>,
        destination: StorageDestination,
        destinationsJsonDelegate: MutableState<String>,
    ) {
        // minus removes only the first element equal to destination. If none matches, the
        // unchanged list is encoded again.
        setDestinationsJson(
            destinationsJsonDelegate,
            Json.encodeToString(destinations - destination),
        )
    }

    @Composable
    private fun DestinationActions(
        destinationsJsonDelegate: MutableState<String>,
        destination: StorageDestination,
        destinations: List<StorageDestination>,
    ) {
        Column {
            TextButton(onClick = { moveDestinationToTop(destination, destinations, destinationsJsonDelegate) }) {
                Text(AppStrings.ui_move_to_top)
            }
            TextButton(onClick = { removeDestination(destinations, destination, destinationsJsonDelegate) }) {
                Text(AppStrings.ui_remove)
            }
        }
    }

    @Composable
    private fun NetworkEntryName(entry: NetworkEntry) {
        Text(entry.network.name)
    }

    // Starts browsing the chosen network entry and closes the destination chooser.
    private fun browseNetworkEntry(
        entry: NetworkEntry,
        browsingDestinationDelegate: MutableState<NetworkEntry>,
        chooseDestinationsDelegate: MutableState<Boolean>,
    ) {
        setBrowsingDestination(browsingDestinationDelegate, entry)
        setChooseDestinations(chooseDestinationsDelegate, false)
    }
}
