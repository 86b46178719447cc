package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType

object SyncEditScreen : AppScreenRoute {
    // Spans all but one column of the grid, but never less than one.
    private fun spanForItem(itemScope: LazyGridItemSpanScope): GridItemSpan = if (itemScope.maxLineSpan > 1) {
        // With four columns, for example, the item spans three.
        GridItemSpan(itemScope.maxLineSpan - 1)
    } else {
        GridItemSpan(1)
    }

    private fun onSourcePicked(sourcePath: MutableState<String>, sourceReferenceJson: MutableState<String?>, value: String) {
        sourcePath.value = value
        // A newly picked path drops the stored reference so it no longer goes with the previous
        // path.
        sourceReferenceJson.value = null
    }

    @Composable
    private fun EndpointTypeItem(sourceType: MutableState<SyncEndpointType>, itemScope: LazyGridItemScope) {
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Choices are matched back to a type by label, so a label that matches no type leaves
            // the current type unchanged. The callback is kept while the same state object is
            // passed in.
            EditableExposedOutlinedDropdownMenu(
                menuState = StringListUiState(SyncEndpointType.entries.map { type -> labelForType(type) }),
                value = labelForType(sourceType.value),
                onValueSelected = remember(sourceType) {
                    { selected: String ->
                        SyncEndpointType.entries.firstOrNull { type -> labelForType(type) == selected }?.let { type -> sourceType.value = type }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                label = { Text("Source Type") },
            )
        }
    }

    private fun onSourceRefSelected(sourceDisplayOptions: List<SyncEndpoint>, sourceRef: MutableState<String>, value: String) {
        // An unmatched label or an endpoint without a ref yields an empty string, never null; with
        // duplicate labels the first endpoint wins.
        sourceRef.value = sourceDisplayOptions.firstOrNull { endpoint -> endpoint.label == value }?.ref.orEmpty()
    }
}
