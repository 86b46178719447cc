package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.SnackbarHostState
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

class SyncEditScreen: AppScreenRoute

{

    @Composable
    private fun LazyGridItemScope.sourceEditorItem(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
    )
    {

        Box(modifier = Modifier.fillMaxWidth()) {

            // Swap the widget based on the selected source type:
            //   - Local: a path text field that opens the source path selector.
            //   - Otherwise: a dropdown listing the resolved endpoints.
            if (readSourceType(sourceType) == SyncEndpointType.Local)
            {

                SyncPathTextField(
                    value = readSourcePath(sourcePath),
                    onValueChange = remember(sourcePath, sourceReferenceJson) {
                        { item -> onSourcePathPicked(sourcePath, sourceReferenceJson, item) }
                    },
                    label = AppStrings.ui_source_path,
                    confirmText = AppStrings.ui_select_source_path,
                    onConfirm = remember(
                        sourceType,
                        sourceRef,
                        coroutineScope,
                        sourceSelectorDesk,
                        selectedSourcePath,
                        sourcePath,
                        showSourcePathSelector
                    ) {
                        {
                            openSourcePathSelector(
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
                    },
                    modifier = Modifier.fillMaxWidth()
                )

            }
            else
            {

                val isEditable = true

                // Labels keep the order of sourceDisplayOptions, which the pick handler uses to
                // map a label back to an endpoint.
                val sourceSelectionOptions = StringListUiState(list = sourceDisplayOptions.map { it.label })
                // Derived from the current type and ref on each recomposition rather than stored,
                // so it follows changes to either.
                val sourceSelectionValue =
                    selectedRefLabel(deviceNameById, readSourceType(sourceType), readSourceRef(sourceRef), sourceDisplayOptions)

                // The callback is keyed on sourceDisplayOptions, so a pick is looked up in the
                // current list, not an earlier one.
                EditableExposedOutlinedDropdownMenu(
                    state = sourceSelectionOptions,
                    value = sourceSelectionValue,
                    onValueChange = remember(sourceRef, sourceDisplayOptions) {
                        { selected: String -> onSourceRefPicked(sourceDisplayOptions, sourceRef, selected) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    editable = isEditable,
                    menuContent = { }
                )

            }

        }

    }

    // Items span the full row width.

    private fun sourceItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    private fun sourcePathItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    // Called on every text change, not only when a selection is confirmed.
    private fun onSourceItemPathPicked(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String>,
        item: String,
    )
    {
        writeSourcePath(sourcePath, item)
        // A path edited by hand clears the stored reference JSON, so an old reference is never
        // kept next to a path it no longer describes.
        writeSourceReferenceJson(sourceReferenceJson, null)
    }

    // Same path field as the Local branch of sourceEditorItem, but shown whatever the source type
    // is.
    @Composable
    private fun LazyGridItemScope.sourcePathItem(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
    )
    {

        SyncPathTextField(
            value = readSourcePath(sourcePath),
            onValueChange = remember(sourcePath, sourceReferenceJson) {
                { item -> onSourceItemPathPicked(sourcePath, sourceReferenceJson, item) }
            },
            label = AppStrings.ui_source_path,
            confirmText = AppStrings.ui_select_source_path,
            onConfirm = remember(
                sourceType,
                sourceRef,
                coroutineScope,
                sourceSelectorDesk,
                selectedSourcePath,
                sourcePath,
                showSourcePathSelector
            ) {
                {
                    openSourcePathSelector(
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
            },
            modifier = Modifier.fillMaxWidth()
        )

    }

    private fun targetItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    // Maps a dropdown label back to the SyncEndpointType whose labelForType matches it.
    private fun onTargetLabelPicked(
        targetType: MutableState<SyncEndpointType>,
        selected: String,
    )
    {
        // If no type's label equals the selection (for example, text typed by hand), the current
        // target type is written back, so the type never changes to an unmatched value.
        val next = SyncEndpointType.entries.firstOrNull { labelForType(it) == selected } ?: readTargetType(targetType)
        writeTargetType(targetType, next)
    }

}
