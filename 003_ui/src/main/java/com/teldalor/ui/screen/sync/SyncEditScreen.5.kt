/*
 * Renders an edit form for a sync task inside a Scaffold with a top bar, a snackbar host and a
 * Save button. The form is a lazy grid whose items each span a full row: a heading, a name field
 * that shows the name validation error, and a read-only dropdown that picks the source endpoint
 * type by its label. Save checks four conditions and, only if all pass, launches saveTask in the
 * composition's coroutine scope. Otherwise it launches showValidationErrors, which reports one
 * problem in a snackbar. The field callbacks write name and sourceType directly.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpointType
import kotlinx.coroutines.launch

class SyncEditScreen : AppScreenRoute {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content(navigator: AppNavigator) {
        // The state is remembered so it survives recomposition, and the Save handler and the
        // SnackbarHost share this one instance.
        val snackbarHostState = remember { SnackbarHostState() }
        // onClick is not a suspend context but saveTask and showSnackbar are suspend functions, so
        // they run in this scope, which is cancelled when Content leaves the composition.
        val coroutineScope = rememberCoroutineScope()

        Scaffold(
            modifier = Modifier.testTag("sync-edit-screen"),
            topBar = {
                TopAppBar(
                    title = { topAppBarTitle(editingTask) },
                    navigationIcon = { topAppBarNavigationIcon(navigator) },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(text = "Save") },
                    icon = { Icon(imageVector = Icons.Filled.Check, contentDescription = null) },
                    onClick = {
                        if (validationError == null && executionSettingsValid && protectionSettingsValid &&
                            scheduleInputError == null
                        ) {
                            // Launching keeps the click handler from blocking while the save runs.
                            coroutineScope.launch { saveTask() }
                        } else {
                            coroutineScope.launch {
                                // protectionSettingsValid is not passed, so a click where only
                                // that check fails falls through to the final retention message.
                                showValidationErrors(
                                    snackbarHostState = snackbarHostState,
                                    validationError = validationError,
                                    scheduleInputError = scheduleInputError,
                                    executionSettingsValid = executionSettingsValid,
                                    retentionText = retentionText,
                                )
                            }
                        }
                    },
                )
            },
        ) { padding ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 360.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // maxLineSpan makes every item fill a whole row. On a screen wide enough for two
                // 360 dp Adaptive columns, the fields still stack one per row.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(text = "General")
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("sync-task-name"),
                        label = { Text(text = "Name") },
                        supportingText = {
                            if (validationError != null) {
                                // This uses the same condition as isError, so the field is marked
                                // as an error and explained at the same moment.
                                Text(validationError)
                            }
                        },
                        isError = validationError != null,
                        singleLine = true,
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The box, the trailing icon and the menu all route expansion changes through
                    // onSourceExpandedChanged, so sourceExpanded is updated in one place.
                    ExposedDropdownMenuBox(
                        expanded = sourceExpanded,
                        onExpandedChange = { expanded -> onSourceExpandedChanged(expanded) },
                    ) {
                        // The field is read-only and ignores typing, so its value changes only
                        // through the menu. menuAnchor positions the menu against this field.
                        OutlinedTextField(
                            value = labelForType(sourceType),
                            onValueChange = {},
                            modifier = Modifier
                                .fillMaxWidth()
                                .menuAnchor()
                                .testTag("sync-task-source-type"),
                            readOnly = true,
                            label = { Text(text = "Source type") },
                            trailingIcon = {
                                sourceTypeTrailingIcon(
                                    expanded = sourceExpanded,
                                    onExpandedChange = { expanded -> onSourceExpandedChanged(expanded) },
                                )
                            },
                        )
                        // The menu reports a label string, which is mapped back to an entry by
                        // comparing labelForType for each entry. The first match wins, so two
                        // types that share a label would always resolve to the earlier one.
                        sourceTypeMenu(
                            expanded = sourceExpanded,
                            onExpandedChange = { expanded -> onSourceExpandedChanged(expanded) },
                            onSelected = { selected ->
                                // A label that matches no type keeps the current source type.
                                sourceType = SyncEndpointType.entries.firstOrNull { labelForType(it) == selected }
                                    ?: sourceType
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows one snackbar for the first failing check, in a fixed order: name, schedule, execution
     * settings, then retention. Because showSnackbar suspends until the snackbar is dismissed, the
     * caller's coroutine stays alive that long.
     */
    private suspend fun showValidationErrors(
        snackbarHostState: SnackbarHostState,
        validationError: String?,
        scheduleInputError: String?,
        executionSettingsValid: Boolean,
        retentionText: String,
    ) {
        if (validationError != null) {
            snackbarHostState.showSnackbar(validationError)
            // Returning here keeps each click to a single message, even when several checks fail.
            return
        }

        if (scheduleInputError != null) {
            snackbarHostState.showSnackbar(scheduleInputError)
            return
        }

        if (!executionSettingsValid) {
            snackbarHostState.showSnackbar("Runtime and retention settings are invalid.")
            return
        }

        // This is reached only when the first three checks pass. Trimming keeps the padding the
        // user typed out of the message, so "  0 " is shown as "Retention 0 is invalid."
        snackbarHostState.showSnackbar("Retention ${retentionText.trim()} is invalid.")
    }
}
