package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.StorageDestination
import strings.AppStrings

/**
 * Declared on ColumnScope so it can be called directly inside DropdownMenu's content. With no
 * entries, only the placeholder is shown.
 */
@Composable
private fun ColumnScope.networkEntriesMenu(
  networkState: NetworkState,
  browsingDestination: MutableState<StorageDestination?>,
  chooseDestinations: MutableState<Boolean>,
) {
  // Placeholder item when no network entries are known
  if (networkState.entries.isEmpty()) {
    // The empty onClick makes this item inert, so choosing it leaves the menu open.
    DropdownMenuItem(
      text = { Text(AppStrings.ui_no_network_entries) },
      onClick = {},
    )
  }
  networkState.entries.forEach { entry ->
    DropdownMenuItem(
      text = { networkEntryLabel(entry) },
      onClick = {
        selectNetworkEntry(entry, browsingDestination, chooseDestinations)
      },
    )
  }
}

@Composable
private fun LazyGridItemScope.storageTargetsSection(
  networkState: NetworkState,
  destinationsJson: MutableState<String?>,
  chooseDestinations: MutableState<Boolean>,
  browsingDestination: MutableState<StorageDestination?>,
  destinations: List<StorageDestination>,
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(AppStrings.ui_storage_targets)
    destinations.forEach { destination ->
      ListItem(
        headlineContent = {
          destinationHeadlineContent(networkState, destination)
        },
        supportingContent = {
          destinationSupportingContent(destination)
        },
        trailingContent = {
          destinationTrailingContent(destinationsJson, destination, destinations)
        },
      )
    }
    // The menu shares this Box with the button so that DropdownMenu anchors at the button's
    // position rather than the column's.
    Box(contentAlignment = Alignment.TopStart) {
      // UI tests find this button by its tag, so renaming the tag breaks those lookups.
      OutlinedButton(
        modifier = Modifier.testTag("sync-add-backup-target"),
        onClick = { chooseDestinations.value = true },
      ) {
        Row {
          Icon(Icons.Default.Add, "Add directory")
          Text(AppStrings.ui_add_storage_target)
        }
      }
      // Only chooseDestinations decides visibility: the button sets it to true, and dismissal by
      // an outside tap or back sets it to false.
      DropdownMenu(
        expanded = chooseDestinations.value,
        onDismissRequest = { chooseDestinations.value = false },
      ) {
        networkEntriesMenu(networkState, browsingDestination, chooseDestinations)
      }
    }
    Text(AppStrings.ui_storage_lifecycle)
  }
}
