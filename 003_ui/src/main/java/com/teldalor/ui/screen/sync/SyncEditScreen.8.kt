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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import kotlin.math.max

class SyncEditScreen : AppScreenRoute {

    @Composable
    private fun LazyGridItemScope.contentLambda186_0_0_11(targetType: MutableState<SyncEndpointType>) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Options follow the enum's declaration order.
            val list = SyncEndpointType.entries.map { contentLabelForType(it) }
            val state = StringListUiState(list)
            val s = contentLabelForType(contentLambda38(targetType))
            // Keyed on targetType, so the same callback is reused across recompositions until the
            // state object itself changes.
            val function: (String) -> Unit = remember(targetType) { { selected: String -> contentLambda186_0_0_11_0_1_0(targetType, selected)

            } }
            EditableExposedOutlinedDropdownMenu(
                state,
                s,
                function,
                modifier = Modifier.fillMaxWidth(),
                required = true,
                label = { Text("Target type") },
            )
        }
    }

    // Spans all columns but one, and never less than one column.
    private fun LazyGridItemSpanScope.contentLambda186_0_0_12(): GridItemSpan {
        return GridItemSpan(max(1, maxLineSpan - 1))
    }

    private fun contentLambda186_0_0_13_0_0_0(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        item: String
    ) {
        // Picking a new path also clears the stored reference JSON, so a reference from the
        // previous path is never kept with the new one.
        contentLambda45(targetPath, item)
        contentLambda48(targetReferenceJson, null)
    }

    private fun contentLambda186_0_0_13_0_3_0(targetDisplayOptions: List<SyncEndpoint>, targetRef: MutableState<String>, selected: String) {
        // Matches on the display label, so the first endpoint wins if two share a label. If
        // nothing matches, the ref is set to an empty string rather than left unchanged.
        val endpoint = targetDisplayOptions.firstOrNull { it.label == selected }
        val s = endpoint?.ref ?: ""
        contentLambda42(targetRef, s)
    }
}
