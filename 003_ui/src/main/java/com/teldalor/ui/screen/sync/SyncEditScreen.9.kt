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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

class SyncEditScreen : AppScreenRoute {

    /**
     * Target input for one grid cell, switching between a path field and an endpoint dropdown
     * based on the current target type.
     */
    @Composable
    private fun TargetSelectionItem(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
        scope: LazyGridItemScope,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Only Local targets take a free-text path with a directory picker; every other
            // endpoint type is chosen from the option list.
            if (targetType.getTargetType() == SyncEndpointType.Local) {
                SyncPathTextField(
                    value = targetPath.getTargetPath(),
                    onValueChange = { value ->
                        onTargetPathPicked(
                            targetPath = targetPath,
                            targetReferenceJson = targetReferenceJson,
                            item = value,
                        )
                    },
                    label = AppStrings.ui_target_path,
                    placeholderText = AppStrings.ui_select_target_path,
                    onPickFromDirectory = {
                        coroutineScope.openTargetPathSelector(
                            targetSelectorDesk = targetSelectorDesk,
                            targetType = targetType,
                            targetRef = targetRef,
                            snackbarHostState = snackbarHostState,
                            targetPath = targetPath,
                            selectedTargetPath = selectedTargetPath,
                            showTargetPathSelector = showTargetPathSelector,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The menu only shows labels. The picked label is passed back with the full option
                // list so onTargetRefSelected can resolve it to an endpoint.
                val targetDisplayOptionStateList = StringListUiState(targetDisplayOptions.map { it.label })
                // readOnly keeps the user to the listed endpoints, so a non-local ref can only
                // come from targetDisplayOptions.
                EditableExposedOutlinedDropdownMenu(
                    items = targetDisplayOptionStateList,
                    item = selectedRefLabel(
                        deviceNameById = deviceNameById,
                        type = targetType.getTargetType(),
                        ref = targetRef.getTargetRef(),
                        options = targetDisplayOptions,
                    ),
                    onSelectItem = { selected ->
                        onTargetRefSelected(
                            targetDisplayOptions = targetDisplayOptions,
                            targetRef = targetRef,
                            selected = selected,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text(AppStrings.ui_target) },
                )
            }
        }
    }

    /**
     * maxLineSpan makes the item fill a whole row whatever the grid's column count.
     */
    private fun fullWidthSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    private fun fullWidthSpanAlt(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Sets the typed path and clears the reference JSON in that order.
     */
    private fun onTargetPathPickedCompact(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        item: String,
    ) {
        targetPath.setTargetPath(item)
        // Any hand edit to the path drops the stored reference JSON, so the typed text alone
        // describes the target from then on; a reference from an earlier pick is not kept.
        targetReferenceJson.setTargetReferenceJson(null)
    }

    @Composable
    private fun TargetPathField(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        scope: LazyGridItemScope,
    ) {
        // This field shows the path editor whatever the target type is; unlike TargetSelectionItem
        // it offers no dropdown.
        SyncPathTextField(
            value = targetPath.getTargetPath(),
            onValueChange = { value ->
                onTargetPathPickedCompact(
                    targetPath = targetPath,
                    targetReferenceJson = targetReferenceJson,
                    item = value,
                )
            },
            label = AppStrings.ui_target_path,
            placeholderText = AppStrings.ui_select_target_path,
            onPickFromDirectory = {
                coroutineScope.openTargetPathSelector(
                    targetSelectorDesk = targetSelectorDesk,
                    targetType = targetType,
                    targetRef = targetRef,
                    snackbarHostState = snackbarHostState,
                    targetPath = targetPath,
                    selectedTargetPath = selectedTargetPath,
                    showTargetPathSelector = showTargetPathSelector,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    private fun fullWidthSpanThird(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Turning backup on only forces the task disabled when no task is being edited. An existing
     * task keeps its enabled flag, and turning backup off never changes it.
     */
    private fun onBackupChanged(
        editingTask: SyncTask?,
        backup: MutableState<Boolean>,
        enabled: MutableState<Boolean>,
        it: Boolean,
    ) {
        backup.setBackupState(it)
        // A new task switched to backup mode starts out disabled
        if (it && editingTask == null) {
            enabled.setEnabledState(false)
        }
    }

}
