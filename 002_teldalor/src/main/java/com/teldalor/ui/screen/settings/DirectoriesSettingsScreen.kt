/*
 * Shows the platform's directories on a settings screen. Content reads the list once, then shows
 * either a centered message when it is empty or a GridList whose content emits one directoryItem
 * per entry. Each item gets the full list, a composition-bound coroutine scope, the injected
 * FileState and the navigator, so item code can launch work and navigate. The top bar's only
 * action pops the navigator.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // With no keys, remember reads platformDirectories only on first composition, so later
        // changes are not seen until the screen re-enters composition.
        val directories = remember { platformDirectories }
        // This scope is cancelled when Content leaves composition, so work launched from items
        // stops with the screen.
        val scope = rememberCoroutineScope()
        val fileState = koinInject<FileState>()

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { }
                    }
                )
            }
        ) { contentPadding ->
            if (directories.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(contentPadding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = AppStrings.ui_no_directory_available_yet,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // Keying remember on the four captured values keeps the same lambda across
                // recompositions, so GridList gets stable content unless one of them changes.
                val content = remember(directories, scope, fileState, navigator) {
                    {
                        // Items are keyed by their directory value, so each directory must be
                        // distinct, because a duplicate key makes the lazy grid throw.
                        gridScope: LazyGridScope ->
                        gridScope.items(directories, key = { it.directory }) { item ->
                            directoryItem(
                                directories = directories,
                                scope = scope,
                                fileState = fileState,
                                navigator = navigator,
                                item = item
                            )
                        }
                    }
                }

                GridList(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(contentPadding),
                    content = content
                )
            }
        }
    }
}
