/*
 * Builds the list rows for the file-filter screens: one row per file type, which opens that type's
 * extension screen, and one row per extension of the open type. Both kinds of row have a delete
 * button whose action is built once per key with remember and passed straight as onClick. The two
 * suspend extensions at the end show a snackbar and change FileFilterState only when its delete
 * action is pressed. Removing an extension rewrites the filter's whole extension list by id, then
 * reloads the filter into a shared MutableState so the extension screen shows the new list.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.data.file.displayName
import com.teldalor.db.FileFilter
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileFilterState
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

/**
 * Opens the extensions of [fileFilter].
 */
internal class ItemClickAction(
    private val navigator: AppNavigator,
    private val fileFilter: FileFilter,
) : () -> Unit {
    /**
     * Because the class implements () -> Unit, an instance can be passed directly as onClick, and
     * remember keeps the same object while the navigator and filter stay equal.
     */
    override fun invoke() {
        // The new screen gets only the filter id, not the FileFilter object itself.
        navigator.push(FileFilterManagerScreen(fileFilter.id))
    }
}

@Composable
internal fun ItemHeadlineContent(item: FileFilter) {
    Text(item.displayName())
}

@Composable
internal fun ItemLeadingContent(item: FileFilter) {
    // The null description marks the icon as decorative; the headline text carries the meaning.
    Icon(Icons.Outlined.FilterAlt, contentDescription = null)
}

@Composable
internal fun ExtensionsSupporting(extensions: List<String>) {
    // Extensions are joined with single spaces, so ["jpg", "png"] shows as "jpg png".
    Text(extensions.joinToString(" "))
}

@Composable
internal fun ItemTrailingContent(
    scope: CoroutineScope,
    item: FileFilter,
    fileFilterState: FileFilterState,
    snackbarHostState: SnackbarHostState,
) {
    // The action is rebuilt only when item changes; the scope, snackbar host and state captured
    // the first time stay in use for that item. The test tag uses the type's enum name, so each
    // type's delete button can be found on its own.
    IconButton(
        onClick = remember(item) { FileFilterConfirmAction(scope, snackbarHostState, item, fileFilterState) },
        modifier = Modifier.testTag("delete-type:${item.type.name}"),
    ) { Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete) }
}

/**
 * One file type of the filter screen: its name and extensions; a click opens its extensions.
 */
@Composable
internal fun FilterTypeItem(
    filterFileTypes: List<FileFilter>,
    navigator: AppNavigator,
    scope: CoroutineScope,
    fileFilterState: FileFilterState,
    snackbarHostState: SnackbarHostState,
    fileFilter: FileFilter,
) {
    // When a filter has no extensions, supportingContent is null, so ListItem leaves out the line
    // instead of showing it blank.
    ListItem(
        headlineContent = { ItemHeadlineContent(fileFilter) },
        modifier = Modifier.clickable(onClick = remember(navigator, fileFilter) { ItemClickAction(navigator, fileFilter) })
            .testTag("type:${fileFilter.type.name}"),
        supportingContent = if (fileFilter.extensions.isNotEmpty()) ({ ExtensionsSupporting(fileFilter.extensions) }) else null,
        leadingContent = { ItemLeadingContent(fileFilter) },
        trailingContent = { ItemTrailingContent(scope, fileFilter, fileFilterState, snackbarHostState) },
    )
}

/**
 * One extension of a type in the type's screen, with a button that removes it.
 */
@Composable
internal fun FileFilterManagerItem(
    index: Int,
    extension: String,
    extensions: List<String>,
    scope: CoroutineScope,
    fileFilterState: FileFilterState,
    currentFilter: FileFilter,
    snackbarHostState: SnackbarHostState,
    fileFilterHolder: MutableState<FileFilter?>,
) {
    // The screen value is built once per filter id and only carries the id used to reload the
    // filter after a removal.
    val screen = remember(currentFilter.id) { FileFilterManagerScreen(currentFilter.id) }
    ListItem(
        headlineContent = { Text(extension) },
        modifier = Modifier.testTag("extension:$extension"),
        trailingContent = {
            IconButton(
                onClick = remember(extension, extensions, currentFilter) {
                    // The row index goes into the action along with the text, because removal is
                    // by position: in ["jpg", "jpg"], only the tapped copy is removed.
                    FileFilterSaveAction(scope, snackbarHostState, extension, fileFilterState, extensions, currentFilter, screen, index, fileFilterHolder)
                },
                modifier = Modifier.testTag("delete-extension:$extension"),
            ) { Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete) }
        },
    )
}

/**
 * Asks in the snackbar whether to delete the type [fileFilter]; deletes it when confirmed.
 */
internal suspend fun SnackbarHostState.confirmFileFilter(fileFilter: FileFilter, fileFilterState: FileFilterState) {
    val result = showLatestSnackbar(
        message = AppStrings.ui_arg0_filter_type.format(fileFilter.displayName()),
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
    )
    // Only the action button deletes; dismissing the snackbar or letting it time out leaves the
    // type in place.
    if (result == SnackbarResult.ActionPerformed) fileFilterState.delete(fileFilter)
}

/**
 * Asks in the snackbar whether to remove the extension [type] (at [index] of [extensions]) from
 * [currentFilter]; removes it when confirmed and puts the changed filter in [fileFilterDelegate].
 */
internal suspend fun SnackbarHostState.saveFileFilter(
    type: String,
    fileFilterState: FileFilterState,
    extensions: List<String>,
    currentFilter: FileFilter,
    screen: FileFilterManagerScreen,
    index: Int,
    fileFilterDelegate: MutableState<FileFilter?>,
) {
    // The snackbar message is just the bare extension text.
    val result = showLatestSnackbar(message = type, actionLabel = AppStrings.ui_delete, withDismissAction = true)
    if (result != SnackbarResult.ActionPerformed) return
    // This drops the entry at index and keeps the rest in order: ["jpg", "png", "gif"] with index
    // 1 becomes ["jpg", "gif"]. An index past the end removes nothing.
    fileFilterState.updateFileFilter(extensions.filterIndexed { i, _ -> i != index }, currentFilter.id)
    // screen.filterId was taken from currentFilter.id, so this reloads the record just written,
    // and anything reading the holder recomposes with the new list.
    fileFilterDelegate.value = fileFilterState.getFileFilter(screen.filterId)
}
