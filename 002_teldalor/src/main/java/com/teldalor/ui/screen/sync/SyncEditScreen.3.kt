/*
 * Builds the save action, the name field and the source-type dropdown of a Compose sync edit form.
 * Each one reads and writes form values through MutableState holders supplied by the caller. The
 * save action checks a precomputed validation message before anything else: if there is one, it
 * only shows it in a snackbar; otherwise it passes the state holders, not copies of their values,
 * to saveSync in a coroutine. The dropdown turns enum entries into labels with labelForType and
 * turns a chosen label back into an entry by searching for it.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * This file holds one part of the SyncEditScreen class: the save button, the
 * name field and the source-type dropdown of the sync form. Members used here
 * but declared in other parts:
 *
 * private fun nameValue(name: MutableState<String>): String
 * private fun setNameValue(name: MutableState<String>, value: String)
 * private fun sourceTypeValue(sourceType: MutableState<SyncEndpointType>): SyncEndpointType
 * private fun setSourceTypeValue(sourceType: MutableState<SyncEndpointType>, type: SyncEndpointType)
 * private fun labelForType(type: SyncEndpointType): String
 */
internal class SyncEditScreen(
    private val editSyncId: String
) : AppScreenRoute {

    /**
     * Every form field comes in as its state holder, and validationError is worked out by the
     * caller, so this button runs no checks of its own at click time.
     */
    @Composable
    @Suppress("LongParameterList")
    private fun saveButton(
        validationError: String?,
        coroutineScope: CoroutineScope,
        intervalMinutesText: MutableState<String>,
        template: SyncTask,
        name: MutableState<String>,
        enabled: MutableState<Boolean>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        sourcePath: MutableState<String>,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        targetPath: MutableState<String>,
        includeSubdirectories: MutableState<Boolean>,
        includeEmptyDirectories: MutableState<Boolean>,
        useIgnoreFiles: MutableState<Boolean>,
        filterRaw: MutableState<String>,
        conflictPolicy: MutableState<String>,
        scheduleType: MutableState<String>,
        ignoreFileNames: List<String>,
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState
    ) {
        ExtendedFloatingActionButton(
            onClick = {
                if (validationError != null) {
                    // showSnackbar suspends and onClick does not, so the message has to be shown
                    // from a coroutine launched in the caller's scope.
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(validationError)
                    }
                    // Returning from the onClick lambda skips the save entirely, so an invalid
                    // form is never passed to saveSync.
                    return@ExtendedFloatingActionButton
                }

                coroutineScope.launch {
                    // Saving also runs in a coroutine, so onClick returns at once. The filterRaw
                    // text is what saveSync receives as ignoreFilePatterns.
                    saveSync(
                        template = template,
                        ignoreFileNames = ignoreFileNames,
                        syncState = syncState,
                        navigator = navigator,
                        snackbarHostState = snackbarHostState,
                        intervalMinutesText = intervalMinutesText,
                        name = name, enabled = enabled, sourceType = sourceType, sourceRef = sourceRef,
                        sourcePath = sourcePath, targetType = targetType, targetRef = targetRef,
                        targetPath = targetPath, includeSubdirectories = includeSubdirectories,
                        includeEmptyDirectories = includeEmptyDirectories, useIgnoreFiles = useIgnoreFiles,
                        ignoreFilePatterns = filterRaw, conflictPolicy = conflictPolicy, scheduleType = scheduleType,
                    )
                }
            },
            text = {
                Text("Speichern")
            },
            icon = {
                Icon(
                    Icons.Default.Save,
                    contentDescription = "Save",
                )
            }
        )
    }

    @Composable
    private fun nameField(name: MutableState<String>, validationError: String?) {
        // The error outline and the red supporting text both follow validationError, so a null
        // value hides the message and gives normal styling. The change handler is remembered per
        // state holder, so recompositions reuse the same lambda until a different holder is passed
        // in.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            value = nameValue(name),
            onValueChange = remember(name) { { value: String -> setNameValue(name, value) } },
            singleLine = true,
            isError = validationError != null,
            supportingText = {
                if (validationError != null) Text(
                    validationError,
                    color = MaterialTheme.colorScheme.error
                )
            }
        )
    }

    @Composable
    private fun sourceTypeField(sourceType: MutableState<SyncEndpointType>) {
        // The Box aligns the dropdown to the top start, so its menu opens from the field's corner.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The options are every SyncEndpointType entry in declaration order, and readOnly
            // means only those labels can be picked, not typed.
            EditableExposedOutlinedDropdownMenu(
                dropdownList = StringListUiState(SyncEndpointType.entries.map(::labelForType)),
                localContainer = labelForType(sourceTypeValue(sourceType)),
                onSelect = remember(sourceType) { { label: String ->
                    // Unknown labels keep the current type
                    val matching = SyncEndpointType.entries.firstOrNull { labelForType(it) == label }
                    // firstOrNull returns the first entry whose label matches. If two entries
                    // shared a label, the one declared earlier would win. If no entry matches, the
                    // current value is written back unchanged.
                    setSourceTypeValue(sourceType, matching ?: sourceTypeValue(sourceType))
                }},
                readOnly = true,
                selectTitle = { Text("Source Type") },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
