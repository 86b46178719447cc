/*
 * Draws one file filter as a Material list row inside a lazy grid. Each call to invoke takes the
 * element at the given index and shows its headline and leading content. It adds an extensions
 * line when the lookup for its type returns any, plus trailing controls that use the shared
 * coroutine scope, filter state and snackbar host.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.teldalor.db.FileFilter
import com.teldalor.extensions.getExtensions
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFilterState

import kotlinx.coroutines.CoroutineScope

class FileFilterGridItem(
    private val items: List<Any>,
    private val filterFileTypes: SnapshotStateList<String>,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope,
    private val fileFilterState: FileFilterState,
    private val snackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(interval: LazyGridItemScope, index: Int) {
        // The list is typed as Any, so each index passed in must point at a FileFilter or the cast
        // throws.
        val item = items[index] as FileFilter

        val extensions = getExtensions(filterFileTypes, item.type)

        ListItem(
            headlineContent = { ItemHeadlineContent(item) },
            // The click handler is rebuilt only when the navigator or the filter changes.
            modifier = Modifier.clickable(onClick = remember(navigator, item) {
                {
                    ItemClickAction(navigator, item)
                }
            }),
            supportingContent = when (extensions.isNotEmpty()) {
                true -> {
                    {
                        ExtensionsSupporting(extensions)
                    }
                }

                else -> null
            },
            leadingContent = { ItemLeadingContent(item) },
            trailingContent = {
                ItemTrailingContent(
                    scope = scope,
                    item = item,
                    fileFilterState = fileFilterState,
                    snackbarHostState = snackbarHostState
                )
            },
        )
    }
}
