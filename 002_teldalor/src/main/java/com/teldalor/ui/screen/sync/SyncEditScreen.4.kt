/*
 * Builds the lazy-grid items for the source side of a sync edit form, along with span helpers that
 * size those items. The caller passes in the MutableState holders, and the items both read and
 * write them, so each edit goes straight back into the shared form state and triggers a
 * recomposition. sourceItem picks its widget from the current endpoint type: Local gets a path
 * text field with a picker action, and every other type gets a read-only dropdown of endpoint
 * labels. sourcePathItem always shows the path field, whatever the type.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings
import kotlin.math.max

class SyncEditScreen : AppScreenRoute {

    /**
     * Writing to the holder recomposes every reader of sourcePath.value, so the text field shows
     * the new text on the next frame.
     */
    private fun sourcePathSetter(sourcePath: MutableState<String>, it: String) {
        sourcePath.value = it
    }

    // Maps the chosen label back to its endpoint ref; an unknown label clears the ref.
    private fun selectSourceRef(
        sourceDisplayOptions: List<SyncEndpoint>,
        sourceRef: MutableState<String>,
        it: String
    ) {
        // firstOrNull means that if two options share a label, the first one's ref wins. For
        // example, with options labelled A and B, picking B stores B's ref.
        sourceRef.value = sourceDisplayOptions.firstOrNull { option -> option.label == it }?.ref ?: ""
    }

    /**
     * Spans the full row whatever the column count. The B and C variants compute the same thing.
     */
    private fun fullLineSpanA(it: LazyGridItemSpanScope) =
        GridItemSpan(it.maxLineSpan)

    private fun fullLineSpanB(it: LazyGridItemSpanScope) =
        GridItemSpan(it.maxLineSpan)

    private fun fullLineSpanC(it: LazyGridItemSpanScope) =
        GridItemSpan(it.maxLineSpan)

    /**
     * Takes all but one column and never goes below one. For example, 4 columns gives 3, 2 gives
     * 1, and 1 gives max(1, 0) = 1.
     */
    private fun wideHalfSpan(it: LazyGridItemSpanScope) =
        GridItemSpan(max(1, it.maxLineSpan - 1))

    @Composable
    private fun sourceItem(
        sourcePath: MutableState<String>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
        itemScope: LazyGridItemScope
    ) = with(itemScope) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Reading sourceType.value here means that changing the type recomposes this item and
            // swaps the text field for the dropdown, or the reverse.
            if (sourceType.value == SyncEndpointType.Local) {
                // The lambda is keyed on the holder, so it is created again only when a different
                // MutableState is passed. A changed value inside the same holder reuses the
                // lambda.
                val onValueChange = remember(sourcePath) {
                    { it: String -> sourcePathSetter(sourcePath, it) }
                }

                val onOpen = remember(
                    sourceType,
                    sourceRef,
                    coroutineScope,
                    sourceSelectorDesk,
                    selectedSourcePath,
                    sourcePath,
                    showSourcePathSelector
                ) {
                    {
                        // Receives the same holders that this item reads, plus the snackbar host.
                        // Anything it writes to them shows up in this field after recomposition.
                        contentOpenSourcePathSelector(
                            coroutineScope,
                            sourceSelectorDesk,
                            sourceType,
                            sourceRef,
                            snackbarHostState,
                            sourcePath,
                            selectedSourcePath,
                            showSourcePathSelector
                        )
                    }
                }

                SyncPathTextField(
                    value = sourcePath.value,
                    onValueChange = onValueChange,
                    label = AppStrings.ui_source_path,
                    helper = AppStrings.ui_select_source_path,
                    onOpen = onOpen,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // These are rebuilt on every recomposition of this branch because they are not
                // remembered. Their order follows sourceDisplayOptions.
                val sourceRefItems = sourceDisplayOptions.map { it.label }
                val sourceRefState = StringListUiState(items = sourceRefItems)
                // The displayed text comes from the current type, the stored ref, the device-name
                // map and the options, not from the labels list alone.
                val sourceRefValue =
                    contentSelectedRefLabel(deviceNameById, sourceType.value, sourceRef.value, sourceDisplayOptions)
                // Keyed on the options list as well as the holder, so a new list gives a callback
                // that matches labels against the new options.
                val onSourceRefChange = remember(sourceRef, sourceDisplayOptions) {
                    { it: String ->
                        selectSourceRef(sourceDisplayOptions, sourceRef, it)
                    }
                }

                // The menu only offers the listed labels, and any selection goes through
                // selectSourceRef, so the stored value is a ref and never the label text.
                EditableExposedOutlinedDropdownMenu(
                    stringListUiState = sourceRefState,
                    value = sourceRefValue,
                    onValueChange = onSourceRefChange,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text(AppStrings.ui_source_path) }
                )
            }
        }
    }

    /**
     * Renders the same path field as the Local branch of sourceItem, but without checking the
     * endpoint type and without the dropdown inputs.
     */
    @Composable
    private fun sourcePathItem(
        sourcePath: MutableState<String>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        itemScope: LazyGridItemScope
    ) = with(itemScope) {
        val onValueChange = remember(sourcePath) {
            { it: String -> sourcePathSetter(sourcePath, it) }
        }

        val onOpen = remember(
            sourceType,
            sourceRef,
            coroutineScope,
            sourceSelectorDesk,
            selectedSourcePath,
            sourcePath,
            showSourcePathSelector
        ) {
            {
                contentOpenSourcePathSelector(
                    coroutineScope,
                    sourceSelectorDesk,
                    sourceType,
                    sourceRef,
                    snackbarHostState,
                    sourcePath,
                    selectedSourcePath,
                    showSourcePathSelector
                )
            }
        }

        // The value is read from the holder on each recomposition, so both typed edits and picker
        // results appear here.
        SyncPathTextField(
            value = sourcePath.value,
            onValueChange = onValueChange,
            label = AppStrings.ui_source_path,
            helper = AppStrings.ui_select_source_path,
            onOpen = onOpen,
            modifier = Modifier.fillMaxWidth()
        )
    }

}
