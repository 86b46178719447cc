/*
 * Shows HomeState's checked files in a modal bottom sheet whose visibility the caller owns through
 * showSelectedFilesSheet. The list is a derived copy of the checked collection. Each change to it
 * restarts an effect that runs HomeBottomBarHideSheetJob with the sheet state, that list and the
 * flag. Removing an entry edits the checked collection directly, which feeds back into the derived
 * list.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.file.FileIcon
import com.teldalor.ui.screen.file.addSelectedFilesToFavorites
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * The ticked entries in a bottom sheet: each can be unticked, and all of them added to the
 * favourites. The sheet closes by itself once nothing is ticked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SelectedFilesSheet(
    homeState: HomeState,
    fileFavoriteState: FileFavoriteState,
    snackbarHostState: SnackbarHostState,
    showSelectedFilesSheet: MutableState<Boolean>,
) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // derivedStateOf copies the checked collection with toList, so the effect key, the count and
    // the rows all see one list per change.
    val selectedFiles = remember { derivedStateOf { homeState.checkedFileSimpleInfo.toList() } }
    // LaunchedEffect cancels the previous run when the list changes and starts a fresh job with
    // the new list.
    LaunchedEffect(selectedFiles.value) {
        HomeBottomBarHideSheetJob(sheetState, selectedFiles, showSelectedFilesSheet)()
    }
    // Dismissing only clears the caller's flag; it unticks no files.
    ModalBottomSheet(
        onDismissRequest = { showSelectedFilesSheet.value = false },
        sheetState = sheetState,
        modifier = Modifier.testTag("selected-files-sheet"),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(AppStrings.ui_selected_arg0.format(selectedFiles.value.size.toString()), Modifier.weight(1f))
            // The list is captured at click time, so unticking during the add does not change what
            // is added.
            TextButton(onClick = {
                val snapshot = selectedFiles.value
                scope.launch { addSelectedFilesToFavorites(fileFavoriteState, snapshot, snackbarHostState) }
            }, modifier = Modifier.testTag("sheet-add-favorites")) { Text(AppStrings.ui_favorite) }
        }
        // Capped at 400 dp, so a long selection scrolls inside the sheet.
        LazyColumn(Modifier.heightIn(max = 400.dp)) {
            // Keyed by path, so two checked entries must not share a path; each row's close button
            // removes its file from the checked collection, which re-derives this list.
            items(selectedFiles.value, key = { it.path }) { file ->
                ListItem(
                    leadingContent = { FileIcon(file) },
                    headlineContent = { Text(file.name) },
                    supportingContent = { Text(file.path) },
                    trailingContent = {
                        IconButton(onClick = { homeState.checkedFileSimpleInfo.remove(file) }) {
                            Icon(Icons.Default.Close, contentDescription = AppStrings.ui_remove)
                        }
                    },
                )
            }
        }
    }
}
