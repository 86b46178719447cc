/*
 * Builds the type dropdown for a sync edit grid and turns chosen labels back into endpoint type,
 * path or ref values, each handler writing its result into a MutableState through a setter helper.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType

@Composable
private fun LazyGridItemScope.TypeItem(targetType: MutableState<SyncEndpointType>) {
    Box(modifier = Modifier.fillMaxWidth()) {
        // Options come from every SyncEndpointType through labelForType, so onTypeSelected only
        // has to match labels this list produced.
        EditableExposedOutlinedDropdownMenu(
            values = StringListUiState(SyncEndpointType.entries.map { labelForType(it) }),
            selected = labelForType(targetTypeValue(targetType)),
            onSelected = { onTypeSelected(targetType, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            label = { Text("Type") },
        )
    }
}

// Leaves one grid column free next to the type dropdown, but always spans at least one.
private fun typeItemSpan(scope: LazyGridItemSpanScope) = GridItemSpan(maxOf(1, scope.maxLineSpan - 1))

private fun onTypeSelected(
    targetType: MutableState<SyncEndpointType>,
    selected: String,
) {
    // An unmatched label keeps the current type, so nextType is never null; if two types share a
    // label, the first in entries order wins.
    val nextType = SyncEndpointType.entries.firstOrNull { type -> labelForType(type) == selected } ?: targetTypeValue(targetType)
    setTargetType(targetType, nextType)
}

private fun onPathPicked(
    targetPath: MutableState<String>,
    item: String,
) {
    // The picked string becomes the new path unchanged.
    setTargetPath(targetPath, item)
}

private fun onRefSelected(
    targetDisplayOptions: List<SyncEndpoint>,
    targetRef: MutableState<String>,
    selected: String,
) {
    // The first endpoint with that label wins; with no match the ref becomes an empty string
    // rather than keeping the previous value.
    val ref = targetDisplayOptions.firstOrNull { endpoint -> endpoint.label == selected }?.ref.orEmpty()
    setTargetRef(targetRef, ref)
}
