package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.teldalor.db.FileFilter
import com.teldalor.ui.state.file.FileFilterState

import kotlinx.coroutines.CoroutineScope

/**
 * Defines the content of a single extension item in the grid.
 *
 * @property items The list of extensions to which the content applies.
 * @property scope The coroutine scope for launching asynchronous operations.
 * @property fileFilterState Manages the state related to file filters.
 * @property extensions The current list of extensions in the filter.
 * @property currentFilter The current file filter.
 * @property screen The instance of the file filter manager screen.
 * @property snackbarHostState The state of the Snackbar host for displaying messages.
 * @property fileFilter The state holding the file filter.
 */
class FileFilterItemContent(
    private val items: List<String>,
    private val scope: CoroutineScope,
    private val fileFilterState: FileFilterState,
    private val extensions: List<String>,
    private val currentFilter: FileFilter,
    private val screen: FileFilterManagerScreen,
    private val snackbarHostState: SnackbarHostState,
    private val fileFilter: MutableState<FileFilter>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Indexes into items, while the trailing content also receives the separate extensions
        // list and the same index, so both lists must be in the same order for the delete or edit
        // controls to act on the shown extension.
        val extension = items[index]
        // The same ItemClickAction is kept across recompositions, so clickable receives an
        // unchanged onClick each time.
        val itemClickAction = remember { ItemClickAction }
        val modifier = Modifier.clickable(onClick = itemClickAction)

        // Each row gets its own headline and trailing content built from this row's extension and
        // index, while scope, state, screen and snackbar are shared by all rows.
        ListItem(
            headlineContent = FileFilterHeadline(extension),
            modifier = modifier,
            trailingContent = FileFilterTrailing(
                scope = scope,
                extension = extension,
                fileFilterState = fileFilterState,
                extensions = extensions,
                index = index,
                currentFilter = currentFilter,
                screen = screen,
                snackbarHostState = snackbarHostState,
                fileFilter = fileFilter,
            ),
        )
    }
}
