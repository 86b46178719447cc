/*
 * Closes the selected-files sheet once the selection becomes empty, animating the sheet out if it
 * is visible and then clearing its show flag.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.file.FileSimpleInfo

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private suspend fun hideSheetCoroutine(sheetState: SheetState,
                               selectedFiles: State<List<FileSimpleInfo>>,
                               showSelectedFilesSheet: MutableState<Boolean>) {
    if (selectedFiles.value.isEmpty()) {
        if (showSelectedFilesSheet.value) {
            if (sheetState.isVisible) {
                // hide() suspends until the animation ends, so the flag is cleared only
                // afterwards.
                sheetState.hide()
            }
            showSelectedFilesSheet.value = false
        }
    }
}
