/*
 * Builds several rows of a sync edit form for a lazy grid, each a composable that shows a
 * MutableState it is given and a private handler that writes changes back through read and write
 * helpers. The span functions make the ignore-files, filter and schedule items fill a whole grid
 * line. Callbacks passed to Switch, OutlinedTextField and AdvancedIgnoreConfiguration are wrapped
 * in remember, keyed on the states they capture. The ignore-file picker works on three states
 * together: the committed selection, a draft, and a visibility flag.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncScheduleType
import strings.AppStrings

class SyncEditScreen : AppScreenRoute {

    @Composable
    private fun LazyGridItemScope.IncludeEmptyDirectoriesItem(
        includeEmptyDirectoriesDelegate: MutableState<Boolean>
    ) {
        // SpaceBetween with fillMaxWidth puts the label at the start and the switch at the end of
        // the row, with both centred vertically.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(AppStrings.ui_synchronize_empty_directories)
            Switch(
                readIncludeEmptyDirectories(includeEmptyDirectoriesDelegate),
                remember(includeEmptyDirectoriesDelegate) {
                    { item: Boolean -> onIncludeEmptyDirectoriesChanged(includeEmptyDirectoriesDelegate, item) }
                }
            )
        }
    }

    /**
     * maxLineSpan is the column count of the current line, so with three columns this item spans
     * all three.
     */
    private fun LazyGridItemSpanScope.ignoreFilesItemSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    // Turning ignore files off resets the draft to the current selection and closes the picker.
    private fun onUseIgnoreFilesChanged(
        useIgnoreFilesDelegate: MutableState<Boolean>,
        ignoreFileSelectionDelegate: MutableState<String>,
        ignoreFileDraftSelectionDelegate: MutableState<String>,
        showIgnoreFileSelectionDelegate: MutableState<Boolean>,
        value: Boolean
    ) {
        // The flag is always written first. The draft reset and the picker close only happen for
        // false, so turning the switch on leaves the draft and the picker as they were.
        writeUseIgnoreFiles(useIgnoreFilesDelegate, value)
        if (!value) {
            writeIgnoreFileDraftSelection(
                ignoreFileDraftSelectionDelegate,
                readIgnoreFileSelection(ignoreFileSelectionDelegate)
            )
            writeShowIgnoreFileSelection(showIgnoreFileSelectionDelegate, false)
        }
    }

    // Opens the picker with the draft starting from the current selection.
    private fun onShowIgnoreFileSelection(
        ignoreFileSelectionDelegate: MutableState<String>,
        ignoreFileDraftSelectionDelegate: MutableState<String>,
        showIgnoreFileSelectionDelegate: MutableState<Boolean>
    ) {
        // Copying the selection into the draft before showing the picker drops any edits left in
        // the draft from an earlier opening.
        writeIgnoreFileDraftSelection(
            ignoreFileDraftSelectionDelegate,
            readIgnoreFileSelection(ignoreFileSelectionDelegate)
        )
        writeShowIgnoreFileSelection(showIgnoreFileSelectionDelegate, true)
    }

    @Composable
    private fun LazyGridItemScope.IgnoreFilesItem(
        ignoreFileNames: List<String>,
        useIgnoreFilesDelegate: MutableState<Boolean>,
        ignoreFileDraftSelectionDelegate: MutableState<String>,
        ignoreFileSelectionDelegate: MutableState<String>,
        showIgnoreFileSelectionDelegate: MutableState<Boolean>,
        availableIgnoreFileNamesDelegate: MutableState<List<String>>
    ) {
        AdvancedIgnoreConfiguration(
            readUseIgnoreFiles(useIgnoreFilesDelegate),
            ignoreFileNames,
            readAvailableIgnoreFileNames(availableIgnoreFileNamesDelegate),
            remember(
                useIgnoreFilesDelegate,
                ignoreFileDraftSelectionDelegate,
                ignoreFileSelectionDelegate,
                showIgnoreFileSelectionDelegate
            ) {
                { value: Boolean ->
                    onUseIgnoreFilesChanged(
                        useIgnoreFilesDelegate,
                        ignoreFileSelectionDelegate,
                        ignoreFileDraftSelectionDelegate,
                        showIgnoreFileSelectionDelegate,
                        value
                    )
                }
            },
            remember(
                ignoreFileDraftSelectionDelegate,
                ignoreFileSelectionDelegate,
                showIgnoreFileSelectionDelegate
            ) {
                {
                    onShowIgnoreFileSelection(
                        ignoreFileSelectionDelegate,
                        ignoreFileDraftSelectionDelegate,
                        showIgnoreFileSelectionDelegate
                    )
                }
            }
        )
    }

    private fun LazyGridItemSpanScope.filterItemSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    private fun onFilterRawChanged(filterRawDelegate: MutableState<String>, item: String) {
        writeFilterRaw(filterRawDelegate, item)
    }

    @Composable
    private fun LazyGridItemScope.FilterItem(filterRawDelegate: MutableState<String>) {
        // The value always comes from the filter state, so typed text only appears after
        // onFilterRawChanged has written it back.
        OutlinedTextField(
            value = readFilterRaw(filterRawDelegate),
            onValueChange = remember(filterRawDelegate) {
                { item: String -> onFilterRawChanged(filterRawDelegate, item) }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(AppStrings.ui_filter) },
            supportingText = { Text(AppStrings.ui_filter_description) },
            maxLines = 8,
            minLines = 3
        )
    }

    /**
     * Identical to the other span helpers: the item takes the grid's full line width.
     */
    private fun LazyGridItemSpanScope.fullLineItemSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    private fun LazyGridItemSpanScope.scheduleItemSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    private fun onScheduleTypeSelected(
        type: SyncScheduleType,
        scheduleTypeDelegate: MutableState<SyncScheduleType>
    ) {
        writeScheduleType(scheduleTypeDelegate, type)
    }

    @Composable
    private fun ScheduleTypeLabel(type: SyncScheduleType) {
        Text(
            when (type) {
                SyncScheduleType.Manual -> AppStrings.ui_manual
                SyncScheduleType.Interval -> AppStrings.ui_interval
            }
        )
    }
}
