/*
 * Shows one file filter's extensions in a grid and lets the user add new ones. The filter is
 * loaded by id into a local holder. The grid body and the dialog stay empty until the filter
 * arrives, and the holder is passed to each grid item. The add button only sets the create-dialog
 * flag in FileFilterState. DialogContent watches that flag, checks the input and asks the state to
 * add the extension. The updated filter is written back into the holder, so the title, grid and
 * check all refresh.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.teldalor.data.file.displayName
import com.teldalor.db.FileFilter
import com.teldalor.ui.components.dialog.TextFieldDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.utils.VerificationUtils
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

class FileFilterManagerScreen(val filterId: Long) : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val fileFilterState = koinInject<FileFilterState>()
        // Starts as null, so the title formats an empty name and the body and dialog are skipped
        // until the load callback fills it.
        val fileFilterHolder = remember { mutableStateOf<FileFilter?>(null) }
        val scope = rememberCoroutineScope()
        // Keyed on filterId, so a different id reloads. The loaded filter comes back through the
        // callback, not as a return value.
        LaunchedEffect(filterId) { fileFilterState.loadFileFilter(filterId) { fileFilterHolder.value = it } }
        val snackbarHostState = remember { SnackbarHostState() }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_arg0_filter_type.format(fileFilterHolder.value?.displayName() ?: "")) },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                scope.launch { fileFilterState.closeFilterEditor() }
                                navigator.pop()
                            }
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                    },
                    actions = { }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(AppStrings.ui_add_extension) },
                    icon = { Icon(Icons.Default.Add, null) },
                    onClick = { fileFilterState.updateCreateDialog(true) }
                )
            }
        ) { innerPadding: PaddingValues ->
            val filter = fileFilterHolder.value ?: return@AppScaffold
            val filterFiles = filter.extensions
            GridList(
                modifier = Modifier.padding(innerPadding), fabPadding = gridListFabPadding
            ) {
                // Each extension string is its own item key, and Compose lazy grids need unique
                // keys, so the list must not hold the same extension twice.
                itemsIndexed(filterFiles, key = { _, item -> item }) { index, item ->
                    FileFilterManagerItem(index, item, filterFiles, scope, fileFilterState, filter,
                        snackbarHostState, fileFilterHolder)
                }
            }
        }
        // Shares the holder with the grid, so an extension added here shows up in the grid and the
        // title without reloading by id.
        fileFilterHolder.value?.let {
            DialogContent(it) { updated -> fileFilterHolder.value = updated }
        }
    }

    @Composable
    fun DialogContent(
        fileFilter: FileFilter,
        onUpdateFilter: (filter: FileFilter) -> Unit
    ) {
        val fileFilterState = koinInject<FileFilterState>()
        // Collected as state, so the dialog appears when the button sets the flag and disappears
        // once a dismiss clears it.
        val isCreateDialog by fileFilterState.isCreateDialog().collectAsState()
        val scope = rememberCoroutineScope()
        if (isCreateDialog) {
            TextFieldDialog(
                title = AppStrings.ui_add_extension,
                label = AppStrings.ui_name,
                valueCheckOrNull = remember(fileFilter) { { VerificationUtils.filterExtensions(it, fileFilter.extensions) } },
                onDismissRequest = remember(fileFilterState, scope, fileFilter, onUpdateFilter) {
                    {
                        // Every dismiss closes the dialog first. An empty value is treated as a
                        // cancel, so nothing is added.
                        fileFilterState.updateCreateDialog(false)
                        if (it.isNotEmpty()) {
                            // Prefix a dot unless the input already starts with one
                            val extension = if (it.indexOf(".") == 0) it else ".$it"
                            // For example, "txt" becomes ".txt" while ".md" is kept as is.
                            // addExtension runs in this coroutine and hands the new filter to
                            // onUpdateFilter.
                            scope.launch { fileFilterState.addExtension(fileFilter, extension, onUpdateFilter) }
                        }
                    }
                }
            )
        }
    }
}
