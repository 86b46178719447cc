/*
 * Shows a settings screen that lists the platform's directories in a grid, or a centred message
 * when there are none, under a top bar whose back button pops the navigator. Each row is drawn by
 * DirectoryItemContent. The screen holds the state the rows share and passes it down to every row:
 * one coroutine scope, one snackbar host and one requestingAccess flag with its setter.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileState
import com.teldalor.utils.platformDirectories
import org.koin.compose.koinInject
import strings.AppStrings

class DirectoriesSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // The list of directories is read once and kept for this screen.
        val directories = remember { platformDirectories }
        // Coroutines launched with this scope by the rows are cancelled when the screen leaves
        // composition.
        val scope = rememberCoroutineScope()
        val fileState: FileState = koinInject()
        // It is remembered so that queued snackbars survive recomposition. All rows post to this
        // one host.
        val snackbarHostState = remember { SnackbarHostState() }
        // A single flag serves the whole screen, not one per row. Each row reads it, and a row
        // writes it back only through the setter lambda, so a change made from one row is seen by
        // every row on the next recomposition.
        var requestingAccess by remember { mutableStateOf(false) }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { DirectoriesTitle() },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            BackIcon()
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { innerPadding ->
            if (directories.isEmpty()) {
                // Shown when no directory is available.
                Box(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        AppStrings.ui_no_directory_available_yet,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                GridList(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                ) {
                    // Lazy grid keys must be unique, so two entries with the same directory value
                    // would make the grid fail at runtime. Keying by directory also keeps each
                    // row's remembered state attached to its item when the list order changes.
                    items(
                        directories,
                        key = { item -> item.directory }
                    ) { item ->
                        DirectoryItemContent(
                            item,
                            scope,
                            fileState,
                            navigator,
                            requestingAccess,
                            { requestingAccess = it },
                            snackbarHostState,
                        )
                    }
                }
            }
        }
    }
}
