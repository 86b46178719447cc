/*
 * Lays out a device list screen as a stateless frame. Every value it shows arrives as a parameter:
 * the submitted query, the draft, the dialog flag, the selected type and whether the grid is
 * empty. Every user action leaves through a callback, so the caller owns all state. The title
 * follows the submitted query, the segmented row drives the type filter and the grid fills the
 * remaining height. The search dialog edits only the draft until submitSearch is called.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceType
import com.teldalor.ui.components.dialog.SearchDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import strings.AppStrings

/**
 * The frame of a room's device list: back, search (a dialog editing [searchDraft]), the device
 * type filter and the grid of [content].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScaffold(
    searchQuery: String,
    searchDraft: String,
    showSearchDialog: Boolean,
    selectedFilterType: DeviceType?,
    openSearchOverlay: () -> Unit,
    submitSearch: () -> Unit,
    dismissSearchOverlay: () -> Unit,
    onUpdateSearchDraft: (String) -> Unit,
    onSelectFilterType: (DeviceType?) -> Unit,
    isEmpty: Boolean,
    content: LazyGridScope.() -> Unit,
) {
    // The back button pops this navigator, so the scaffold must be composed where
    // LocalAppNavigator provides one.
    val navigator = LocalAppNavigator.currentOrThrow
    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(searchQuery.ifBlank { AppStrings.webrtc_room_devices }) },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        // With a null content description, accessibility services get no label for
                        // this back icon.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = openSearchOverlay) {
                        Icon(Icons.Filled.Search, contentDescription = AppStrings.ui_search_devices)
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A button counts as selected when its value equals selectedFilterType by ==, so a
            // null selection matches an option whose value is null.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Passing index and size to itemShape gives the first and last buttons the row's
                // outer corners and the middle ones square edges.
                defaultDeviceTypeOptions.forEachIndexed { index, (value, label) ->
                    SegmentedButton(
                        selected = selectedFilterType == value,
                        onClick = { onSelectFilterType(value) },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = defaultDeviceTypeOptions.size),
                        label = { Text(label) },
                    )
                }
            }
            // weight(1f) gives the grid all height left after the filter row, and GridList decides
            // from isEmpty what to show when there are no items.
            GridList(modifier = Modifier.fillMaxWidth().weight(1f), isEmpty = isEmpty, content = content)
        }
    }
    // The dialog is composed after the scaffold and only while showSearchDialog is true. Closing
    // it is up to the caller, through submitSearch or dismissSearchOverlay changing that flag.
    if (showSearchDialog) {
        SearchDialog(
            title = AppStrings.ui_search_devices,
            searchText = searchDraft,
            onValueChange = onUpdateSearchDraft,
            onSearch = submitSearch,
            onDismiss = dismissSearchOverlay,
        )
    }
}
