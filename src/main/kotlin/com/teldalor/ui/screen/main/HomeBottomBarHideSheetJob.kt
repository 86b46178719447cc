/*
 * Closes the selected-files sheet once the selection becomes empty. It hides the sheet if it is
 * visible, then clears the flag that shows it.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.file.FileSimpleInfo

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class HomeBottomBarHideSheetJob(
    private val sheetState: SheetState,
    private val selectedFiles: State<List<FileSimpleInfo>>,
    private val showSelectedFilesSheet: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (selectedFiles.value.isEmpty() && showSelectedFilesSheet.value) {
            // hide() suspends until the sheet is hidden, so the flag is cleared afterwards.
            if (sheetState.isVisible) {
                sheetState.hide()
            }
            showSelectedFilesSheet.value = false
        }
    }
}
