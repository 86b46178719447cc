/*
 * Lays out the form for editing a sync definition and holds the handlers that write the user's
 * choices back into Compose state. The content function pads a GridList and passes every form
 * value to editGridItems, so edits in the grid land in the same MutableState holders that the
 * caller observes. When a path is picked, the handlers copy it into both the selection state and
 * the path field, then hide the selector. Ignore-file choices go through a draft string: a
 * selection changes only the draft, confirming copies it into the committed value, and dismissing
 * copies the committed value back.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.navigation.AppScreenRoute

/**
 * Holds no state of its own, and each method works only on the MutableState holders it is given,
 * so all form state is owned by the caller.
 */
class SyncEditScreen : AppScreenRoute {
    /**
     * Each MutableState goes to editGridItems under the same name, so the grid reads and writes
     * the caller's holders directly. validationError and the option lists are plain values, so a
     * change to them reaches the grid only when the caller recomposes with new arguments.
     */
    @Composable
    private fun sourceEditContent(
        name: MutableState<String>,
        validationError: String,
        sourceType: MutableState<String>,
        sourcePath: MutableState<String>,
        sourceRef: MutableState<String?>,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        sourceSelectorDesk: com.teldalor.data.main.DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<com.teldalor.data.main.Device>,
        deviceNameById: Map<String, com.teldalor.data.main.Device>,
        sourceOptions: List<com.teldalor.data.main.Device>,
        targetType: MutableState<String>,
        targetPath: MutableState<String>,
        targetRef: MutableState<String?>,
        targetSelectorDesk: com.teldalor.data.main.DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<com.teldalor.data.main.Device>,
        targetOptions: List<com.teldalor.data.main.Device>,
        conflictPolicy: MutableState<String>,
        includeSubdirectories: MutableState<Boolean>,
        includeEmptyDirectories: MutableState<Boolean>,
        useIgnoreFiles: MutableState<Boolean>,
        ignoreFileNames: List<String>,
        availableIgnoreFileNames: MutableState<List<String>>,
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
        filterRaw: MutableState<String>,
        scheduleType: MutableState<String>,
        enabled: MutableState<Boolean>,
        intervalMinutesText: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        paddingValues: PaddingValues,
    ) {
        var contentModifier =
            Modifier
                .fillMaxSize()
                .padding(paddingValues)
        // Padding stacks, so this inset adds to the scaffold padding above it. For example, a
        // scaffold bottom of 56dp plus 12dp here leaves 68dp below the grid.
        contentModifier =
            contentModifier.padding(
                start = 16 .dp, top = 0 .dp, end = 16 .dp, bottom = 12 .dp
            )

        GridList(modifier = contentModifier, fabPadding = gridListFabPadding, topPadding = 16 .dp, bottomPadding = 16 .dp) {
            // Arguments are named, so their order here can differ from the parameter list without
            // changing anything.
            editGridItems(
                sourceOptions = sourceOptions,
                targetOptions = targetOptions,
                name = name,
                validationError = validationError,
                sourceType = sourceType,
                sourcePath = sourcePath,
                sourceRef = sourceRef,
                coroutineScope = coroutineScope,
                sourceSelectorDesk = sourceSelectorDesk,
                selectedSourcePath = selectedSourcePath,
                showSourcePathSelector = showSourcePathSelector,
                sourceDisplayOptions = sourceDisplayOptions,
                snackbarHostState = snackbarHostState,
                deviceNameById = deviceNameById,
                targetType = targetType,
                targetPath = targetPath,
                targetRef = targetRef,
                targetSelectorDesk = targetSelectorDesk,
                selectedTargetPath = selectedTargetPath,
                showTargetPathSelector = showTargetPathSelector,
                targetDisplayOptions = targetDisplayOptions,
                conflictPolicy = conflictPolicy,
                includeSubdirectories = includeSubdirectories,
                includeEmptyDirectories = includeEmptyDirectories,
                ignoreFileNames = ignoreFileNames,
                useIgnoreFiles = useIgnoreFiles,
                ignoreFileDraftSelection = ignoreFileDraftSelection,
                ignoreFileSelection = ignoreFileSelection,
                showIgnoreFileSelection = showIgnoreFileSelection,
                availableIgnoreFileNames = availableIgnoreFileNames,
                filterRaw = filterRaw,
                scheduleType = scheduleType,
                enabled = enabled,
                intervalMinutesText = intervalMinutesText,
            )
        }
    }

    /**
     * Runs when the user picks a source path in the selector.
     */
    private fun onSourcePathPicked(
        selectedSourcePath: MutableState<String>,
        sourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        path: String,
    ) {
        selectedSourcePath.value = path
        // Writing both holders keeps the selector's remembered choice and the form's source field
        // in agreement.
        sourcePath.value = path
        // Hides the selector only after both values hold the picked path.
        showSourcePathSelector.value = false
    }

    /**
     * Does the same for the target side as onSourcePathPicked does for the source. Change the two
     * together so source and target behave alike.
     */
    private fun onTargetPathPicked(
        selectedTargetPath: MutableState<String>,
        targetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        path: String,
    ) {
        selectedTargetPath.value = path
        targetPath.value = path
        showTargetPathSelector.value = false
    }

    /**
     * Only the draft changes here, so the committed ignoreFileSelection keeps its old value until
     * the dialog is confirmed.
     */
    private fun onIgnoreFileNamesSelected(
        ignoreFileDraftSelection: MutableState<String>,
        fileNames: List<String>,
    ) {
        // Stores the list as a single encoded string. An empty list still goes to the encoder as
        // given, so what it becomes depends on encodeIgnoreFileSelection.
        ignoreFileDraftSelection.value = encodeIgnoreFileSelection(fileNames)
    }

    // Commits the draft selection and closes the dialog.
    private fun onIgnoreFileDraftConfirmed(
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        // Whatever onIgnoreFileNamesSelected last wrote into the draft becomes the value the rest
        // of the form sees.
        ignoreFileSelection.value = ignoreFileDraftSelection.value
        showIgnoreFileSelection.value = false
    }

    // Discards the draft by restoring the committed selection, then closes the dialog.
    private fun onIgnoreFileDraftDismissed(
        ignoreFileSelection: MutableState<String>,
        ignoreFileDraftSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        // Resetting the draft means that when the dialog opens again, it starts from the committed
        // selection rather than from the abandoned choice.
        ignoreFileDraftSelection.value = ignoreFileSelection.value
        showIgnoreFileSelection.value = false
    }
}
