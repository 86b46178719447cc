/*
 * Shows the saved file filter types in a grid and lets the user add a new one through a name
 * dialog. Content builds the scaffold and grid, and its floating button only sets the
 * create-dialog flag on FileFilterState. DialogContent collects that flag and shows the dialog
 * while it is true. Closing the dialog clears the flag and, for a non-empty name, launches
 * saveFilter in a coroutine.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.dialog.TextFieldDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.utils.VerificationUtils
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
class FileFilterScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Content and DialogContent each inject FileFilterState, so the button's flag reaches the
        // dialog only if Koin resolves the same instance for both.
        val fileFilterState = koinInject<FileFilterState>()
        val scope = rememberCoroutineScope()
        // remember keeps one SnackbarHostState across recompositions, and each grid item gets it
        // so its messages show in this scaffold's host.
        val snackbarHostState = remember { SnackbarHostState() }
        AppScaffold(
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                navigator.pop()
                            }
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Default.ArrowBack,
                                contentDescription = null
                            )
                        }
                    },
                    actions = {}
                )
            },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = {
                        fileFilterState.updateCreateDialog(true)
                    },
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null
                        )
                    },
                    text = {
                        Text(
                            text = AppStrings.ui_new_type
                        )
                    },
                )
            }
        ) {
            // The list is read once per recomposition and then passed both to the grid and to
            // every FilterTypeItem, so each item checks against the same list that drew it.
            val filterFileTypes = fileFilterState.filterFileTypes
            GridList(
                modifier = Modifier.padding(
                    paddingValues = it
                ),
                fabPadding = gridListFabPadding
            ) {
                // Each type must be unique within the list, because Compose lazy grids fail on
                // repeated keys. Keying by type also lets an item's state follow its type when the
                // list changes.
                items(
                    items = filterFileTypes,
                    key = { fileFilter ->
                        fileFilter.type
                    }
                ) {
                    FilterTypeItem(
                        filterFileTypes = filterFileTypes,
                        navigator = navigator,
                        scope = scope,
                        fileFilterState = fileFilterState,
                        snackbarHostState = snackbarHostState,
                        fileFilter = it
                    )
                }
            }
        }
        // The dialog is composed outside the scaffold, so it is not placed inside the grid's
        // padding.
        DialogContent()
    }

    @Composable
    fun DialogContent() {
        val fileFilterState = koinInject<FileFilterState>()
        // Collecting the flag as state makes this function recompose, and the dialog appear or
        // vanish, whenever updateCreateDialog changes it.
        val isCreateDialog by fileFilterState.isCreateDialog().collectAsState()
        // The scope belongs to DialogContent, not to the if branch, so hiding the dialog does not
        // cancel a save that has already started.
        val scope = rememberCoroutineScope()
        if (isCreateDialog) {
            // Every entered name is checked against the current types with
            // VerificationUtils.filterType before it is accepted.
            TextFieldDialog(
                title = AppStrings.ui_new_type,
                label = AppStrings.ui_name,
                valueCheckOrNull = {
                    VerificationUtils.filterType(
                        value = it,
                        filterFileTypes = fileFilterState.filterFileTypes
                    )
                },
                onDismissRequest = {
                    fileFilterState.updateCreateDialog(false)
                    // An empty name closes the dialog without creating a type
                    if (it.isEmpty()) return@TextFieldDialog
                    scope.launch {
                        // The save runs in a coroutine because the dismiss callback itself cannot
                        // suspend.
                        saveFilter(fileFilterState, it)
                    }
                }
            )
        }
    }
}
