/*
 * Holds the directories section's title and one clickable folder row. The row's click is gated by
 * a requestingAccess flag that the caller owns. The click checks readability off the main thread,
 * then either points the file state at the folder or shows a permission-denied snackbar.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileState
import com.teldalor.utils.PlatformDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.io.File

@Composable
internal fun DirectoriesTitle() {
    Text(AppStrings.settings_directories_title)
}

/**
 * One folder row: a click checks that the folder can be read, then opens it in the file browser
 * at the bottom of the stack; while one check runs, other clicks wait.
 */
@Composable
internal fun DirectoryItemContent(
    item: PlatformDirectory,
    scope: CoroutineScope,
    fileState: FileState,
    navigator: AppNavigator,
    requestingAccess: Boolean,
    setRequestingAccess: (Boolean) -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    ListItem(
        headlineContent = { Text(item.title) },
        supportingContent = { Text(item.directory) },
        leadingContent = { Icon(Icons.Filled.Folder, contentDescription = null) },
        trailingContent = { ChevronRightIcon() },
        modifier = Modifier
            .testTag("directory-${item.directory}")
            .clickable(enabled = !requestingAccess) {
                // The flag is set before the coroutine starts, and clickable's enabled reads it,
                // so this row ignores further clicks until the finally block clears it.
                setRequestingAccess(true)
                scope.launch {
                    try {
                        // canRead runs on Dispatchers.IO, so the file system check does not block
                        // the UI thread; false covers missing folders as well as unreadable ones.
                        val readable = withContext(Dispatchers.IO) { File(item.directory).canRead() }
                        if (readable) {
                            // The path is set before the pop, and the pop happens only when the
                            // first route on the stack is an AppScreenRoute; otherwise the path
                            // changes with no navigation.
                            fileState.updatePath(item.directory)
                            (navigator.routes.firstOrNull() as? AppScreenRoute)?.let { navigator.pop(it) }
                        } else {
                            snackbarHostState.showLatestSnackbar(AppStrings.ui_permission_denied)
                        }
                    } finally {
                        // Clearing in finally re-enables the row even when the check throws or the
                        // scope is cancelled.
                        setRequestingAccess(false)
                    }
                }
            },
    )
}
