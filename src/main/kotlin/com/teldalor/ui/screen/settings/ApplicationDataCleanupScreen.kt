/*
 * Lets the user choose categories of application data and clear them after a confirmation dialog.
 * The categories come from an injected ApplicationDataCleanupState, and the selection is saved as
 * an encoded string that is decoded and filtered against those categories on each recomposition.
 * The options list changes the selection through two callbacks that re-encode it. The bottom
 * button only opens the dialog, and confirming runs the state's suspend cleanup in a coroutine
 * while the button stays disabled. With no categories, the screen shows an unsupported message and
 * no bottom bar.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.cleanup.ApplicationDataCleanupState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.currentOrThrow

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import strings.AppStrings

class ApplicationDataCleanupScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        // The back button in the top bar uses this navigator to pop the screen.
        val navigator = LocalAppNavigator.currentOrThrow
        val state = koinInject<ApplicationDataCleanupState>()
        // Keyed on the state instance, so the list is read once and kept until a different state
        // object is injected.
        val selectableCategories = remember(state) {
            state.availableCategories
        }
        // Picks the layout: false shows the unsupported text in the body and hides the whole
        // bottom bar.
        val supportsSelectedCleanup = remember(selectableCategories) {
            selectableCategories.isNotEmpty()
        }
        // The cleanup call receives this host, so results can appear in the SnackbarHost below.
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // The selection is kept as an encoded string so it can be saved and restored.
        var selectedCategoryNames by rememberSaveable {
            mutableStateOf("")
        }
        // Also saveable, so an open confirmation dialog is shown again after recreation.
        var showConfirmation by rememberSaveable {
            mutableStateOf(false)
        }
        // This is plain remember, not saveable, so it starts false after recreation; it only
        // blocks a second confirmation while a cleanup coroutine runs.
        var cleanupInProgress by remember {
            mutableStateOf(false)
        }
        // The intersection drops decoded entries that are not currently selectable, so stale
        // entries are never counted or cleaned. For example, a saved {A, B} with selectable {B, C}
        // gives {B}.
        val selectedCategories = remember(selectedCategoryNames, selectableCategories) {
            selectedCategoryNames.decodeSelectedCategories().intersect(selectableCategories)
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        ApplicationDataCleanupTitle()
                    },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(
                                imageVector = ApplicationDataCleanupIcons.back(),
                                contentDescription = null
                            )
                        }
                    }
                )
            },
            bottomBar = {
                if (supportsSelectedCleanup) {
                    // The bar exists only when categories are available, so the count and the
                    // button are never shown on the unsupported layout.
                    Surface(
                        shadowElevation = 3.dp
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The count is the size of the filtered set. With two valid
                            // selections, "2" is passed to the format string.
                            Text(
                                text = AppStrings.ui_arg0_items_selected.format(selectedCategories.size.toString()),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The button needs at least one selection and no running cleanup.
                            // Pressing it only sets the dialog flag.
                            Button(
                                onClick = {
                                    showConfirmation = true
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = selectedCategories.isNotEmpty() && !cleanupInProgress,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError
                                )
                            ) {
                                Text(text = AppStrings.developer_cleanup_application_data)
                            }
                        }
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState)
            }
        ) { paddingValues ->
            if (supportsSelectedCleanup) {
                // The per-item callback adds or removes one category from the filtered set. The
                // select-all callback sets either every selectable category or none. Both
                // re-encode the result into the saved string, which then drives the next
                // recomposition.
                ApplicationDataCleanupOptions(
                    selectableCategories,
                    selectedCategories,
                    { category, selected ->
                        selectedCategoryNames = encodeSelectedCategories(
                            if (selected) selectedCategories + category else selectedCategories - category
                        )
                    },
                    { selected ->
                        selectedCategoryNames = encodeSelectedCategories(
                            if (selected) selectableCategories else emptySet()
                        )
                    },
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                )
            } else {
                // The extra padding leaves space at the sides and bottom, because no bottom bar
                // takes that space in this case.
                Text(
                    text = AppStrings.developer_cleanup_application_data_unsupported,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = 16.dp
                        )
                )
            }
        }

        if (showConfirmation) {
            // Dismissing by tapping outside and pressing Cancel both just close the dialog and
            // leave the selection unchanged.
            AlertDialog(
                onDismissRequest = {
                    showConfirmation = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showConfirmation = false
                            cleanupInProgress = true
                            scope.launch {
                                // This runs in the composition's coroutine scope, which is
                                // cancelled if Content leaves composition. It cleans the set
                                // captured when Confirm was pressed. The flags were changed before
                                // the launch, so the dialog closes and the button is disabled
                                // right away.
                                state.cleanup(
                                    categories = selectedCategories,
                                    snackbarHostState = snackbarHostState
                                )
                                // This runs after cleanup returns and enables the button again.
                                // The selection is kept, so the same categories can be cleaned
                                // again.
                                cleanupInProgress = false
                            }
                        },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(text = AppStrings.ui_confirm)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showConfirmation = false
                        }
                    ) {
                        Text(text = AppStrings.ui_cancel)
                    }
                },
                title = {
                    Text(text = AppStrings.app_data_cleanup_title)
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(text = AppStrings.developer_cleanup_application_data_confirm_message)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Lists each category that will be cleared by its title, so the dialog
                        // shows the same filtered set that cleanup receives.
                        selectedCategories.forEach { category ->
                            Text(text = "• ${category.title()}")
                        }
                    }
                }
            )
        }

    }


}
